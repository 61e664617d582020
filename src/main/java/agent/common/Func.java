package agent.common;

/** A function object. */
public interface Func<A, R> {
    R func(A arg);
}
