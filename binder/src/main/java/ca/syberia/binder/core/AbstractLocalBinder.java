/*
 * Answers binder lookups by scanning every record from a ChannelRecordSource in source order,
 * leaving caching to AbstractBinder. Channel-path queries match on an equal path and validity at
 * the query time; band queries match on instrument and validity, for creation also on position and
 * range, and then on channel index, taking the first record left. When a create lookup or a band
 * find matches nothing, the matching onMissingRecord hook runs and IncompleteChannelPathException
 * is thrown with the query time as its epoch, which the base class turns into a cached incomplete
 * entry. Station searches collapse the channel records near a position into one StationRecord per
 * station path.
 */
package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.cache.AbstractCache;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A general local (non-network) binder that implements all of the needed
 * methods using an abstract ChannelRecordSource object.
 */
public abstract class AbstractLocalBinder<S extends ChannelRecordSource>
        extends
        AbstractBinder {


    /**
     * Set once at construction; each search reads its full record list again on every call.
     */
    private final S m_channelRecordSource;

    public AbstractLocalBinder(
            ErrorReport errorReport,
            S source) {
        super(errorReport);
        m_channelRecordSource = source;
    }

    protected final S getChannelRecordSource() {
        return m_channelRecordSource;
    }

    @Override
    protected ChannelRecord doFindChannel(
            BinderCacheQuery query)
            throws IOException, IncompleteChannelPathException {
        switch (query.getType()) {
            case SCNL:
                // The find path passes false, so a missing SCNL channel yields null instead of an
                // incomplete entry, whereas GIXT finds still throw when nothing matches.
                return doFindOrCreateChannel(query.getChannelPath(), query.getTime(), false);
            case GIXT:
                return doFindChannel(query.getBandId(), query.getChannelIndex(), query.getTime());
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    protected ChannelRecord doFindOrCreateChannel(
            BinderCacheQuery query)
            throws IOException, IncompleteChannelPathException {
        switch (query.getType()) {
            case SCNL:
                return doFindOrCreateChannel(query.getChannelPath(), query.getTime(), true);
            case GIXT:
                // GIXT creation narrows by position and range as well as instrument, unlike the
                // GIXT find, which ignores position.
                return doFindOrCreateChannel(
                        query.getPosition().getLatitudeDegrees(),
                        query.getPosition().getLongitudeDegrees(),
                        query.getRange().doubleValue(),
                        query.getChannelIndex(),
                        query.getBandId(), 
                        query.getTime());
            default:
                throw new UnsupportedOperationException();
        }
    }

    protected ChannelRecord doFindOrCreateChannel(ChannelPath channelPath,
            Double date,
            boolean doCreateIfNotFound)
            throws IOException, IncompleteChannelPathException {
        for (ChannelRecord record : getChannelRecordSource().getRecords()) {
            // The first record in source order whose path equals the query and that is valid at
            // the date wins; records with the same path but other validity periods are skipped.
            if (channelPath.equals(record.getChannelPath())) {
                if (record.isValidAt(date)) {
                    return record;
                }
            }
        }

        if (doCreateIfNotFound) {
            // The hook runs before the throw, so a subclass can refresh its source, but this call
            // still fails and the base class caches the incomplete entry.
            onMissingRecord(channelPath, date);
            throw new IncompleteChannelPathException(new Epoch(date));
        } else {
            return null;
        }
    }

    public List<ChannelRecord> findAllRecordsForStation(
            String networkCode,
            String stationCode) throws IOException {

        final List<ChannelRecord> records = new ArrayList<>();

        for (ChannelRecord record : getChannelRecordSource().getRecords()) {
            // Collects every record of the station regardless of its validity time.
            if (record.getChannelPath().isSameStation(networkCode, stationCode)) {
                records.add(record);
            }
        }

        return records;
    }

    public int size() {
        return getChannelRecordSource().getNumberOfRecords();
    }

    protected ChannelRecord doFindOrCreateChannel(double latitude,
            double longitude,
            double radius,
            Integer channelIndex,
            BandId bandId,
            Double date) throws IOException, IncompleteChannelPathException {

        final List<ChannelRecord> records = findChannelsForPositionWithInstrument(latitude,
                longitude,
                radius,
                bandId.getDataSource(),
                date);

        // Filters in place, so the list returned by the finder must be mutable.
        doChannelIndexFilter(channelIndex, records);

        if (records.isEmpty()) {
            onMissingRecord(latitude, longitude, radius, channelIndex, bandId, date);
            throw new IncompleteChannelPathException(new Epoch(date));
        } else {
            return records.get(0);
        }
    }

    protected ChannelRecord doFindChannel(
            BandId bandId,
            Integer channelIndex,
            Double date)
            throws IOException, IncompleteChannelPathException {

        final List<ChannelRecord> records = findChannelsForInstrument(
                bandId.getDataSource(),
                date);

        doChannelIndexFilter(channelIndex, records);

        if (records.isEmpty()) {
            onMissingRecord(channelIndex, bandId, date);
            throw new IncompleteChannelPathException(new Epoch(date));
        } else {
            return records.get(0);
        }
    }

    private void doChannelIndexFilter(Integer channelIndex, final List<ChannelRecord> records) {
        // Example: for records with channel indexes 2, 0 and 1 in source order, ANY_CHANNEL keeps
        // only the first (index 2), while channel index 1 keeps just the third; records without an
        // index are dropped only in the second case.
        if (channelIndex.equals(AbstractCache.ANY_CHANNEL)) {
            if (records.size() > 1) {
                records.subList(1, records.size()).clear();
            }
        } else {
            Iterator<ChannelRecord> it = records.iterator();
            while (it.hasNext()) {
                ChannelRecord record = it.next();
                if (!record.hasChannelIndex() || !channelIndex.equals(record.getChannelIndex())) {
                    it.remove();
                }
            }
        }
    }

    protected List<ChannelRecord> findChannelsForPosition(double latitude,
            double longitude,
            double radius,
            Double date) throws IOException {
        final List<ChannelRecord> records = new LinkedList<>();

        for (ChannelRecord record : getChannelRecordSource().getRecords()) {
            // The radius is handed to Position.isNear unchanged; doFindStations passes its
            // radiusKm here.
            if ((new Position(latitude, longitude)).isNear(record.getStation().getMapLocation(), radius)) {
                if (record.isValidAt(date)) {
                    records.add(record);
                }
            }
        }

        return records;
    }

    protected List<ChannelRecord> findChannelsForInstrument(InstrumentId instrumentId,
            Double date) throws IOException {
        final List<ChannelRecord> records = new LinkedList<>();

        for (ChannelRecord record : getChannelRecordSource().getRecords()) {
            if (record.isInstrument(instrumentId)) {
                if (record.isValidAt(date)) {
                    records.add(record);
                }
            }
        }

        return records;
    }

    protected List<ChannelRecord> findChannelsForPositionWithInstrument(double latitude,
            double longitude,
            double radius,
            InstrumentId instrumentId,
            Double date) throws IOException {

        final List<ChannelRecord> nearbyChannels = findChannelsForPosition(latitude, longitude, radius, date);

        // Applies the instrument filter after the position and time filters, preserving their
        // order.
        final List<ChannelRecord> matchingInstrumentChannels = new ArrayList<>(nearbyChannels.size());

        for (ChannelRecord nearbyChannel : nearbyChannels) {
            if (nearbyChannel.isInstrument(instrumentId)) {
                matchingInstrumentChannels.add(nearbyChannel);
            }
        }

        return matchingInstrumentChannels;
    }

    /**
     * This is a hook that you can override in subclasses, to do something (like update the
     * underlying channel record source) if a record is missing.
     */
    protected void onMissingRecord(double latitude,
            double longitude,
            double radius,
            Integer channelIndex,
            BandId bandId,
            Double date) {
    }

    /**
     * This is a hook that you can override in subclasses, to do something (like update the
     * underlying channel record source) if a record is missing.
     */
    protected void onMissingRecord(ChannelPath channelPath,
            Double date) {
    }

    /**
     * This is a hook that you can override in subclasses, to do something (like update the
     * underlying channel record source) if a record is missing.
     */
    protected void onMissingRecord(Integer channelIndex,
            BandId bandId,
            Double date) {
    }

    @Override
    protected Set<StationRecord> doFindStations(
            double lat,
            double lon,
            double radiusKm,
            Double timeSeconds) throws IOException {

        List<ChannelRecord> channelRecords = findChannelsForPosition(
                lat,
                lon,
                radiusKm,
                timeSeconds);

        // Deduplicates by station path with a linear scan instead of relying on the set, because
        // StationRecord equality also compares position and names; two channels of one station
        // whose station records differ only in network name would otherwise both enter the set,
        // and here only the first one's record is kept.
        Set<StationRecord> stationRecords = new HashSet<>(channelRecords.size());

        for (ChannelRecord channelRecord : channelRecords) {

            boolean gotStationAlready = false;

            for (StationRecord stationRecord : stationRecords) {

                if (isSameStation(stationRecord, channelRecord.getStation())) {
                    gotStationAlready = true;
                    break;
                }
            }

            if (!gotStationAlready) {
                stationRecords.add(channelRecord.getStation());
            }
        }

        return stationRecords;
    }

    private static boolean isSameStation(StationRecord a, StationRecord b) {
        return a.getStationPath().equals(b.getStationPath());
    }

    @Override
    protected ChannelRecord doFindInstrument(InstrumentId instrumentId,
            Double timeSeconds) throws IOException {
        // Returns the first time-valid channel of the instrument, or null, which AbstractBinder
        // passes to nullSafePut; this path never throws IncompleteChannelPathException.
        List<ChannelRecord> channelRecords = findChannelsForInstrument(instrumentId, timeSeconds);
        if (channelRecords.isEmpty()) {
            return null;
        } else {
            return channelRecords.get(0);
        }
    }

    protected int countUniqueStations() throws IOException {
        // Counts distinct station path strings across all records, regardless of validity time.
        Set<String> stationCodes = new HashSet<>();
        for (ChannelRecord record : getChannelRecordSource().getRecords()) {
            stationCodes.add(record.getStation().getStationPath().getPath());
        }
        return stationCodes.size();
    }

    @Override
    public URL getBinderUnknown() {
        // Local binders have no location for unknown records, so every caller gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(
                "only FileBinder and WebBinder have unknown record locations");
    }

    @Override
    public boolean doIsComplete() throws IOException {
        // A local source is reported as complete at all times, so isComplete returns true without
        // reading any records.
        return true;
    }

}
