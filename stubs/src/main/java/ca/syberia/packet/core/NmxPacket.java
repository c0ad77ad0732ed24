// Stand-in for the maker's ca.syberia.packet library, which no registry serves: a packet of a data
// stream.
package ca.syberia.packet.core;

import ca.syberia.field.BandId;

public interface NmxPacket {

    boolean isCommandPacket();

    BandId getDataBandId();

    /**
     * @return the time of the packet's data, in nanoseconds
     */
    long getDataTime();
}
