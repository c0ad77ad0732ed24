/*
 * Null-tolerant helpers for CSV output and hashing: a null value becomes an empty string or a hash
 * of 0.
 */
package ca.syberia.binder.api;

class RecordHelper {

    private RecordHelper() {
    }

    static String convertInteger(Integer value) {
        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }

    static String convertDouble(Double value) {
        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }

    static int hashCodeOrNull(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

}
