// Stand-in for the maker's ca.syberia.packet library, which no registry serves.
package ca.syberia.packet.np.core;

public interface NpPacketObserver {

    void processPacket(NPPacket packet);
}
