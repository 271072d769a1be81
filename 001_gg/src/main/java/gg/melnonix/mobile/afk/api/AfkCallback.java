/*
 * Generic single-method callback that receives one result of type T.
 */
package gg.melnonix.mobile.afk.api;

/**
 * One-shot result.
 */
public interface AfkCallback<T> {

	void done(T result);
}
