// Stand-in for the maker's ca.syberia.util library, which no registry serves.
package ca.syberia.util;

public final class StringHelper {

    private StringHelper() {
    }

    /**
     * True for null, empty or white space only.
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
