/*
 * Identifies an instrument by id and optional name, derives an alias that serves as its string
 * form and path key, and writes model, serial and name into a CSV row. The alias is fixed at
 * construction from the name or id, and equality covers id and name through an overridable hook.
 */
package ca.syberia.binder.api;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.StringHelper;

public class InstrumentRecord implements CsvRecord {

    /**
     * Unknown instruments get this primary key
     */
    static final String UNKNOWN_INSTRUMENT_ID = TokenConstants.UNKNOWN_INSTRUMENT.getLongString();

    private final InstrumentId m_instrumentId;
    private final String m_name;
    private final String m_alias;


    public InstrumentRecord(InstrumentId iid) {
        this(iid, null);
    }

    public InstrumentRecord(InstrumentId iid, String name) {
        m_instrumentId = iid;
        m_name = name;
        // Computed last because createInstrumentAlias reads both the name and the id.
        m_alias = createInstrumentAlias();

    }

    public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    public String[] addRecordValues(String[] values, DateFormatter dateFormatter) {

        if (getInstrumentId() != null) {
            // Model and serial are written only when they differ from the unknown-instrument
            // token's values; otherwise those columns keep their prior contents.
            if (getInstrumentId().getModel() != TokenConstants.UNKNOWN_INSTRUMENT.getModel()) {
                values[RecordMap.INSTRUMENT_MODEL.ordinal()] = getInstrumentId().getModelString();
            }

            if (getInstrumentId().getSerial() != TokenConstants.UNKNOWN_INSTRUMENT.getSerial()) {
                values[RecordMap.INSTRUMENT_SERIAL.ordinal()] =
                        Integer.toString(getInstrumentId().getSerial());
            }
        }

        // The name is always written, even when it is null.
        values[RecordMap.INSTRUMENT_NAME.ordinal()] = getName();


        return values;
    }


    /**
     * Uses instanceof, so subclass instances can pass this check; allAttributesEqual is the hook
     * they extend. The alias is derived and is not compared.
     */
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof InstrumentRecord)) {
            return false;
        }

        InstrumentRecord that = (InstrumentRecord) obj;
        return allAttributesEqual(that);
    }

    /**
     * Gets called by equals, so that subclasses can add to this calls...
     */
    protected boolean allAttributesEqual(InstrumentRecord that) {

        return EqualsHelper.equalsCheckingNull(m_instrumentId, that.m_instrumentId)
                && EqualsHelper.equalsCheckingNull(m_name, that.m_name);
    }

    public int hashCode() {

        int result = 0;
        result = 31 * result + RecordHelper.hashCodeOrNull(m_instrumentId);
        result = 31 * result + RecordHelper.hashCodeOrNull(m_name);

        return result;
    }

    public String getName() {
        return m_name;
    }

    public String getAlias() {
        return m_alias;
    }

    private String createInstrumentAlias() {
        // Priority is a non-blank name, then the id string, then the unknown-instrument token; a
        // blank name with a null id, for example, gives the token.
        String rval = UNKNOWN_INSTRUMENT_ID;

        if (!StringHelper.isBlank(m_name)) {
            rval = m_name;
        } else if (m_instrumentId != null) {

            rval = m_instrumentId.getString();
        }
        return rval;
    }

    public String toString() {
        return getAlias();
    }
}
