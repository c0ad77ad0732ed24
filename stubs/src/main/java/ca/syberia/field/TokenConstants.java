// Stand-in for the maker's ca.syberia.field library, which no registry serves.
package ca.syberia.field;

public final class TokenConstants {

    public static final InstrumentId UNKNOWN_INSTRUMENT =
            NmxInstrumentId.get(InstrumentId.UNKNOWN_MODEL, InstrumentId.UNKNOWN_SERIAL);

    private TokenConstants() {
    }
}
