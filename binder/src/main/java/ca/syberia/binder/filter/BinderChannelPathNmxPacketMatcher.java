/*
 * Decides whether a packet passes a channel-path filter by looking its band up in the binder found
 * through the global service locator, at the packet's data time, and testing that channel's path
 * against the pattern. Each non-command packet is first recorded in a meta-to-data band registry,
 * so a metadata band can later be expanded into the data bands seen with it. A packet passes if
 * any of those bands matches. Binder I/O failures and missing channels count as no match and are
 * logged through throttles. Instances come only from create, which returns ALWAYS_MATCHER when the
 * pattern matches everything.
 */
package ca.syberia.binder.filter;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.CoreBinder;
import ca.syberia.binder.services.BinderService;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.util.DateFormats;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.channelpath.ChannelPathPatternMatcher;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.IOException;

/**
 * Filters packets by looking up their channels in the binder and matching the channel paths
 * against a pattern.
 *
 *
 */
public class BinderChannelPathNmxPacketMatcher implements NmxPacketMatcher
{

    private final ChannelPathPatternMatcher m_channelPathPatternMatcher;
    /**
     * Filled only by matches() from packets this instance has seen, so a meta band maps only to
     * data bands whose packets already passed through here.
     */
    private final MetadataToDataBandRegistry m_bandRegistry;
    
    /**
     * Each throttle limits its log message to roughly once per 10 minutes, so a steady stream of
     * unmatched packets does not flood the log.
     */
    private final LogMessageThrottle m_nullChannelPathThrottle = new LogMessageThrottle(Time.minutesToMillis(10));
    private final LogMessageThrottle m_binderExceptionThrottle = new LogMessageThrottle(Time.minutesToMillis(10));
	/**
	 * Create a new filter.
	 * 
	 * @param filterString Compound or Channel filter string representing the stations to match
	 */
	public static final NmxPacketMatcher create(final String filterString) {
	    final ChannelPathPatternMatcher matcher = new ChannelPathPatternMatcher(filterString);
	    // A match-all pattern skips the binder lookups completely.
	    if (matcher.matchesAll()) {
	        // Not an accurate class-invariant predicate! Results may change as Binder changes!
	        return ALWAYS_MATCHER;
	    }
	    return new BinderChannelPathNmxPacketMatcher(matcher);
	}

	private BinderChannelPathNmxPacketMatcher(final ChannelPathPatternMatcher channelPathPatternMatcher)
    {
	    m_channelPathPatternMatcher = channelPathPatternMatcher;
	    m_bandRegistry = new MetadataToDataBandRegistry();
    }

    @Override
    public final boolean matches(final NmxPacket packet)
	{
	    try {	       
	        // Only non-command packets are registered, and the cast assumes every one of them is
	        // an NPPacket.
	        if (! packet.isCommandPacket()) {
	            m_bandRegistry.processPacket((NPPacket) packet);	        }
            // The binder is fetched again on every call, so a binder swapped in the service is
            // used at once.
            return matches(packet.getDataBandId(), packet.getDataTime(), getBinder());
        } catch (final IOException e) {
            m_binderExceptionThrottle.report(this, 3, Log.DEBUG, "Failed to get a channel match from Binder for " + packet, e);
        }
	    return false;
	}

	private CoreBinder getBinder()
    {
        // This cast fails with ClassCastException unless the global locator implements
        // BinderServiceLocator.
        final BinderService binderService = ((BinderServiceLocator) GlobalServiceLocator.getServiceLocator()).getBinderService();
	    return binderService.getBinder();
    }

    private boolean matches(final BandId dataBandId, final long dataTime, final CoreBinder coreBinder) throws IOException
	{
	    // Packets without a data band always pass.
	    if (dataBandId == null) {
	        return true;
	    }
	    if (dataBandId.isMeta()) {
	        // An unknown meta band yields an empty collection from the registry, so the packet
	        // fails.
	        for (final BandId id : m_bandRegistry.getDataBandIds(dataBandId)) {
	            if (doesMatch(id, dataTime, coreBinder)) {
	                return true;
	            }
	        }
	        return false;
	    } else {
	        return doesMatch(dataBandId, dataTime, coreBinder);
	    }
	}

    private boolean doesMatch(final BandId packetBandId, final long dataTime, final CoreBinder coreBinder) throws IOException
    {
	    // A missing binder is handled like an unknown channel, so the packet does not match.
	    final ChannelRecord channel = coreBinder == null ? null : coreBinder.findChannel(packetBandId, dataTime);
	    if (channel == null) {
            // The debug check skips building the timestamped message when it would not be logged.
            if (Log.isDebug()) {
                m_nullChannelPathThrottle.report(this, 1, Log.DEBUG,
                    "Failed to get a station match from Binder for " + packetBandId + " at " + DateFormats.getISO8601WithNanos().formatNanos(dataTime)  + " - check binder for pending stations (" + coreBinder + ")");
            }
	        return false;
	    }
	    if (getChannelPathPatternMatcher().matchesChannelPath(channel.getChannelPath())) {
	        return true;
	    }
        return false;
    }

    /**
     * @return the ChannelPathPatternMatcher 
     * @see ChannelPathPatternMatcher
     */
    private ChannelPathPatternMatcher getChannelPathPatternMatcher()
    {
        return m_channelPathPatternMatcher;
    }


	
}
