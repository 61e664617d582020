package app.config.util.lang;

import java.util.Objects;

/** Compares field pairs in turn; {@code isEqual} stays true while every pair is equal. */
public class EqualityCheck {
    public boolean isEqual = true;

    public EqualityCheck append(Object lhs, Object rhs) {
        if (isEqual) {
            isEqual = Objects.equals(lhs, rhs);
        }
        return this;
    }
}
