// Stand-in for the maker's ca.syberia.util library, which no registry serves: a span of time in
// seconds, from its start (inclusive) to its end (exclusive); a null end is open-ended.
package ca.syberia.util.datetime;

import java.util.Objects;

public final class Epoch {

    private final double m_start;
    private final Double m_end;

    public Epoch(Double start) {
        this(start, null);
    }

    public Epoch(Double start, Double end) {
        if (start == null) {
            throw new IllegalArgumentException("An epoch needs a start");
        }
        if (end != null && end < start) {
            throw new IllegalArgumentException("Epoch end " + end + " is before its start " + start);
        }
        m_start = start;
        m_end = end;
    }

    public double getStart() {
        return m_start;
    }

    public Double getEnd() {
        return m_end;
    }

    public boolean contains(double time) {
        return m_start <= time && (m_end == null || time < m_end);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Epoch)) {
            return false;
        }
        Epoch that = (Epoch) obj;
        return m_start == that.m_start && Objects.equals(m_end, that.m_end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_start, m_end);
    }
}
