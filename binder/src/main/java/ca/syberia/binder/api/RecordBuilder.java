/*
 * Contract for builders that produce a CSV-writable record.
 */
package ca.syberia.binder.api;

public interface RecordBuilder {

    public CsvRecord build();
}
