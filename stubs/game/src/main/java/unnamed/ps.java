package unnamed;

/** Stand-in: one box part of a model. */
public class ps {
}
