// Stand-in for the maker's ca.syberia.field library, which no registry serves: identifies the
// instrument a data stream comes from by model and serial number.
package ca.syberia.field;

import java.util.Objects;

public abstract class InstrumentId {

    static final int UNKNOWN_MODEL = -1;
    static final int UNKNOWN_SERIAL = 0;

    private final int m_model;
    private final int m_serial;

    InstrumentId(int model, int serial) {
        m_model = model;
        m_serial = serial;
    }

    public int getModel() {
        return m_model;
    }

    public abstract String getModelString();

    public int getSerial() {
        return m_serial;
    }

    public String getString() {
        return getModelString() + "-" + m_serial;
    }

    public String getLongString() {
        return "model " + getModelString() + " serial " + m_serial;
    }

    public boolean isKnown() {
        return m_model != UNKNOWN_MODEL && m_serial != UNKNOWN_SERIAL;
    }

    public abstract boolean isSeed();

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        InstrumentId that = (InstrumentId) obj;
        return m_model == that.m_model && m_serial == that.m_serial;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), m_model, m_serial);
    }

    @Override
    public String toString() {
        return getString();
    }
}
