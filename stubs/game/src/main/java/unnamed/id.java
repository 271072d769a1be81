package unnamed;

/** Stand-in: a container screen: panel size a x i, open container. */
public class id extends da {
    public int a = 176, i = 166;
    public dw j;
}
