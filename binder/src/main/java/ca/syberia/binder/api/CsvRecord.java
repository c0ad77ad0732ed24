/*
 * Lets a record write its fields into a shared CSV row array.
 */
package ca.syberia.binder.api;

import ca.syberia.util.DateFormatter;

public interface CsvRecord {

    public String[] addRecordValues(String[] values, DateFormatter dateFormatter);

}
