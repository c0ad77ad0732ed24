// Stand-in for the maker's ca.syberia.util library, which no registry serves.
package ca.syberia.util;

import java.util.Objects;

public final class EqualsHelper {

    private EqualsHelper() {
    }

    public static boolean equalsCheckingNull(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
