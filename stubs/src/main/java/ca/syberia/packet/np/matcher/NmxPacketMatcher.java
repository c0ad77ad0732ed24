// Stand-in for the maker's ca.syberia.packet library, which no registry serves: chooses packets.
package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

public interface NmxPacketMatcher {

    NmxPacketMatcher ALWAYS_MATCHER = packet -> true;

    boolean matches(NmxPacket packet);
}
