// Stand-in for the maker's ca.syberia.field library, which no registry serves: the name of a band.
package ca.syberia.field;

import java.util.Objects;

public final class NmxField {

    private final String m_name;

    NmxField(String name) {
        m_name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NmxField && Objects.equals(m_name, ((NmxField) obj).m_name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_name);
    }

    @Override
    public String toString() {
        return m_name;
    }
}
