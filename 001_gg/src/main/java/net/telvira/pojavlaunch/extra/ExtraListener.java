package net.telvira.pojavlaunch.extra;

/** Told when a value is set under the key it listens to; returning true removes it. */
public interface ExtraListener<T> {
    boolean onValueSet(String key, T value);
}
