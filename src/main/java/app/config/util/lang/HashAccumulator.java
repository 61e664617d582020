package app.config.util.lang;

/** Combines field hash codes in order. */
public class HashAccumulator {
    public int total = 17;

    public HashAccumulator append(Object o) {
        total = total * 37 + (o == null ? 0 : o.hashCode());
        return this;
    }
}
