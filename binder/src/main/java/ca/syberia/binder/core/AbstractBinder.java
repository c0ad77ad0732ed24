/*
 * Provides the synchronized front end shared by channel binders: public lookups validate their
 * input, convert nanosecond times to seconds, and build a BinderCacheQuery keyed either by channel
 * path (SCNL) or by band, channel index and optionally position and range (GIXT). Each query is
 * tried first against the cache the subclass supplies; on a miss the subclass's do-method runs and
 * its result goes through nullSafePut. When that method throws IncompleteChannelPathException, an
 * incomplete entry is stored for the exception's epoch, and while the cache returns that entry the
 * same query yields null without calling the subclass again. Subclasses provide the cache, the
 * actual searches, completeness and the cache check.
 */
package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.CoreBinder;
import ca.syberia.binder.api.InstrumentSummary;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.cache.Cache;
import ca.syberia.binder.core.cache.CacheValue;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.SeedInstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.InstrumentPath;
import ca.syberia.util.channelpath.StationPath;

import java.io.IOException;
import java.util.Set;

public abstract class AbstractBinder implements CoreBinder {

    public static final long DEFAULT_CACHE_CHECK_INTERVAL = 60000L; // ms
    /**
     * May be null, in which case reportError drops every error.
     */
    private final ErrorReport m_errorReport;

    /**
     * @param errorReport error report to which to deliver unusual exception events that the binder wishes to report to
     *        its user
     */
    protected AbstractBinder(ErrorReport errorReport) {
        m_errorReport = errorReport;
    }

    @Override
    public final synchronized void createChannel(ChannelPath channelPath, long timeNs) throws IOException {
        // Runs the same lookup as the deprecated method and discards the returned record.
        findOrCreateChannel(channelPath, timeNs);
    }

    /**
     * @deprecated Use {@link #createChannel(ChannelPath, long)}.
     */
    @Deprecated
    public final synchronized ChannelRecord findOrCreateChannel(ChannelPath channelPath, long timeNs)
            throws IOException {

        if (channelPath == null) {
            throw new IllegalArgumentException("Channel path cannot be null");
        }

        // Callers pass nanoseconds, but queries and subclass hooks carry seconds as a Double
        // produced by timeOf.
        return findOrCreateChannel(BinderCacheQuery.createForScnl(timeOf(timeNs), channelPath));
    }

    @Override
    public synchronized void createChannel(Position position,
            double range,
            BandId bandId,
            long timeNs) throws IOException {
        findOrCreateChannel(position, range, bandId, timeNs);
    }

    /**
     * @deprecated Use {@link #createChannel(Position, double, BandId, long)}.
     */
    @Deprecated
    public synchronized ChannelRecord findOrCreateChannel(
            Position position,
            double range,
            BandId bandId,
            long timeNs)
            throws IOException {

        if (bandId == null)
            throw new IllegalArgumentException("BandId cannot be null.");

        // A band without a channel index cannot be matched to a channel, so null is returned
        // without touching the cache.
        if (!bandId.hasChannelIndex())
            return null;

        // SEED data sources are resolved through the network, station, location and band-name
        // path; other sources use a GIXT query that also carries the position and search range.
        if (bandId.getDataSource().isSeed())
            return findOrCreateChannel(getChannelPath(bandId), timeNs);

        // validateInstrumentId throws for a null data source, while an instrument that is not
        // known yields null.
        if (!isInstrumentKnown(validateInstrumentId(bandId.getDataSource())))
            return null;

        return findOrCreateChannel(BinderCacheQuery.createForGixt(timeOf(timeNs), bandId, Integer.valueOf(bandId
                .getChannelIndex()), position, Double.valueOf(range)));
    }

    private ChannelRecord findOrCreateChannel(BinderCacheQuery query) throws IOException {
        // A cached incomplete entry means an earlier attempt could not resolve this query, so null
        // is returned without asking the subclass again.
        CacheValue value = query.getFromCache(cache());
        if (value == null) {
            return doFindOrCreateChannelWithCaching(query);
        } else {
            if (value.containsIncompleteRecord()) {
                return null;
            } else {
                return value.getRecord();
            }
        }
    }

    private ChannelRecord doFindOrCreateChannelWithCaching(BinderCacheQuery query) throws IOException {
        try {
            ChannelRecord record = doFindOrCreateChannel(query);
            // A found record is stored and returned through nullSafePut, which is also reached
            // when the subclass returns null.
            return cache().nullSafePut(record);
        } catch (IncompleteChannelPathException e) {
            // Records the failure for the epoch carried by the exception, so repeated identical
            // queries hit the incomplete entry instead of the source.
            query.createIncompleteEntry(cache(), e.getIncompleteRecordValidEpoch());
            return null;
        }
    }

    @Override
    public final synchronized ChannelRecord findChannel(BandId bandId, long timeNs)
            throws IOException {

        // Same routing as findOrCreateChannel, but the GIXT query carries no position or range
        // because only existing channels are looked up.
        if (!bandId.hasChannelIndex())
            return null;

        InstrumentId dataSource = bandId.getDataSource();
        if (dataSource.isSeed())
            return findChannel(getChannelPath(bandId), timeNs);

        if (!isInstrumentKnown(validateInstrumentId(dataSource)))
            return null;

        return findChannel(BinderCacheQuery.createForGixt(timeOf(timeNs), bandId, Integer.valueOf(bandId
                .getChannelIndex())));
    }

    @Override
    public final synchronized ChannelRecord findChannel(ChannelPath channelPath, long timeNs)
            throws IOException {

        if (channelPath == null) {
            throw new IllegalArgumentException("Channel path cannot be null");
        }

        return findChannel(BinderCacheQuery.createForScnl(timeOf(timeNs), channelPath));
    }

    private ChannelRecord findChannel(BinderCacheQuery query) throws IOException {
        CacheValue value = query.getFromCache(cache());
        if (value == null) {
            try {
                ChannelRecord record = doFindChannel(query);
                return cache().nullSafePut(record);
            } catch (IncompleteChannelPathException e) {
                query.createIncompleteEntry(cache(), e.getIncompleteRecordValidEpoch());
                return null;
            }
        } else {
            return getReturnValue(value);
        }
    }

    /**
     * Not synchronized itself; the non-SEED path enters the synchronized
     * doFindInstrumentChannelRecord.
     */
    @Override
    public InstrumentSummary findInstrument(InstrumentId instrumentId, long timeNs)
            throws IOException {
        // A SEED instrument is summarised from its own station path with the unknown-instrument
        // model string, without consulting the cache or the subclass.
        if (instrumentId.isSeed()) {
            SeedInstrumentId seedInstrument = (SeedInstrumentId) instrumentId;
            InstrumentPath instrumentPath = new InstrumentPath(
                    seedInstrument.getStationPath().getNetwork(),
                    seedInstrument.getStationPath().getStation(),
                    TokenConstants.UNKNOWN_INSTRUMENT.getModelString());
            return new InstrumentSummary(instrumentPath);
        } else {
            ChannelRecord rec = doFindInstrumentChannelRecord(instrumentId, timeOf(timeNs));
            if (rec == null) {
                return null;
            } else {
                return new InstrumentSummary(rec);
            }
        }
    }

    @Override
    public synchronized Set<StationRecord> findStations(Position position,
            double range,
            long timeNs) throws IOException {
        return doFindStations(
                position.getLatitudeDegrees(),
                position.getLongitudeDegrees(),
                range,
                timeOf(timeNs));
    }

    @Override
    public synchronized boolean isComplete() throws IOException {
        return doIsComplete();
    }

    @Override
    public final synchronized void update() {
        forceCacheCheck(); // After a manual update, recheck the cache right away.
    }

    @Override
    public void reportError(Throwable t) {
        if (m_errorReport != null) {
            m_errorReport.report(t);
        }
    }

    /**
     * Precondition: the band's data source must be a SeedInstrumentId, otherwise the casts throw
     * ClassCastException; the channel code is the band name's text.
     */
    public static ChannelPath getChannelPath(BandId bandId) {
        InstrumentId dataSource = bandId.getDataSource();
        StationPath stationPath = ((SeedInstrumentId) dataSource).getStationPath();
        String location = ((SeedInstrumentId) dataSource).getLocation();
        String channel = bandId.getBandName().toString();
        return new ChannelPath(stationPath.getNetwork(), stationPath.getStation(), location, channel);
    }

    /**
     * Logs and throws for null, and otherwise returns the id unchanged so the call can be nested
     * inside isInstrumentKnown.
     */
    private InstrumentId validateInstrumentId(InstrumentId instrumentId) {
        if (instrumentId == null) {
            Log.debug(this, 1, "Received request with null instrument id");
            throw new IllegalArgumentException("InstrumentId cannot be null");
        } else {
            return instrumentId;
        }
    }

    /**
     * @param instrumentId not null
     */
    private boolean isInstrumentKnown(InstrumentId instrumentId) {
        if (instrumentId.isKnown()) {
            return true;
        } else {
            Log.debug(this, 2, "Received request for the unknown instrument");
            return false;
        }
    }

    protected abstract ChannelRecord doFindChannel(BinderCacheQuery query)
            throws IOException, IncompleteChannelPathException;

    protected abstract ChannelRecord doFindOrCreateChannel(BinderCacheQuery query)
            throws IOException, IncompleteChannelPathException;

    /**
     * @param instrumentId not null
     */
    protected abstract ChannelRecord doFindInstrument(
            InstrumentId instrumentId,
            Double timeSeconds)
            throws IOException, IncompleteChannelPathException;

    /**
     * @param instrumentId not null
     */
    public final synchronized ChannelRecord doFindInstrumentChannelRecord(InstrumentId instrumentId,
            Double timeSeconds) throws IOException {
        // Unlike the channel lookups, the cache is searched by instrument id with
        // getPreferComplete, and a failed search is stored with putIncompleteRecord.
        if (!isInstrumentKnown(validateInstrumentId(instrumentId))) {
            return null;
        } else {
            CacheValue value = cache().getPreferComplete(instrumentId, timeSeconds);
            if (value == null) {
                try {
                    ChannelRecord channelRecord = doFindInstrument(instrumentId, timeSeconds);
                    return cache().nullSafePut(channelRecord);
                } catch (IncompleteChannelPathException e) {
                    cache().putIncompleteRecord(instrumentId, e.getIncompleteRecordValidEpoch());
                    return null;
                }
            } else {
                return getReturnValue(value);
            }
        }
    }

    /**
     * Turns a cache hit into the caller's result: null for an incomplete entry, the stored record
     * otherwise.
     */
    ChannelRecord getReturnValue(CacheValue value) {
        if (value.containsIncompleteRecord()) {
            return null;
        } else {
            return value.getRecord();
        }
    }

    protected abstract Set<StationRecord> doFindStations(double lat, double lon, double radiusKm,
            Double timeSeconds) throws IOException;

    protected abstract boolean doIsComplete() throws IOException;

    protected abstract Cache cache();

    /**
     * Force to check the cache right now.
     */
    protected abstract void forceCacheCheck();

    protected ErrorReport getErrorReport() {
        return m_errorReport;
    }

    /**
     * @param timeNs time in nanoseconds
     * @return time as the seconds Double that is the query value for the API methods
     */
    private static Double timeOf(long timeNs) {
        return Time.nanosToSeconds(timeNs);
    }

    @Override
    public void close() {
    }
}
