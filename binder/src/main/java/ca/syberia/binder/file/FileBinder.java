package ca.syberia.binder.file;

import ca.syberia.binder.ChannelNameHelper;
import ca.syberia.binder.api.Binder;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.response.ChannelRecordResponsible;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.response.Responsible;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.datetime.Epoch;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

/**
 * This class of Binder reads data from comma-separated-value files. It takes the location
 * of a csv file as a parameter and provides channel and station records as read from the file.
 */
public class FileBinder
        extends CoreFileBinder
        implements Binder {
    private static final String SCHEME_FILE = "file";

    private static final long CHECK_FILE_MODIFIED_TIME_INTERVAL_MILLISECONDS
            = Time.secondsToMillis(5);
    /**
     * FUTURE is in seconds, for lookups that take a Double time. LONG_FUTURE is the same instant
     * in nanoseconds: 2e9 s becomes 2e18 ns, which still fits in a long (max about 9.22e18).
     */
    private static final Double FUTURE = 2e9;
    private static final long LONG_FUTURE = Time.secondsToNanos(FUTURE.longValue());
    /**
     * Holds a row for each lookup that matched nothing, so the rows can be filled in later. It is
     * never null once a constructor returns.
     */
    private CoreFileBinder m_unknownBinder;


    /**
     * @param errorReport  the object responsible for handling error condition notifications
     * @param sourceUrl This is expected to be a file URL, that is, a String with this
     *                    format:  <br />
     *                      "file:/.../database.csv"   <br />
     * @throws java.io.IOException If the file can't be read.
     */
    public FileBinder(ErrorReport errorReport, String sourceUrl)
            throws IOException {
        super(errorReport, sourceUrl);
        init(sourceUrl);
    }

    /**
     * @param errorReport  the object responsible for handling error condition notifications
     * @param fileName        This is expected to be a file URL, that is, a String with this
     *                        format:  <br />
     *                        "file:/.../database.csv"   <br />
     * @param canFileBeEmpty  Is it OK if the file has no content?
     * @throws java.io.IOException If the file can't be read.
     */
    public FileBinder(ErrorReport errorReport, String fileName, boolean canFileBeEmpty)
            throws IOException {
        this(errorReport, fileName, canFileBeEmpty, CHECK_FILE_MODIFIED_TIME_INTERVAL_MILLISECONDS);
    }

    /**
     * @param errorReport  the object responsible for handling error condition notifications
     * @param fileName       This is expected to be a file URL, that is, a String with this
     *                       format:  <br />
     *                       "file:/.../database.csv"   <br />
     * @param canFileBeEmpty             Is it OK if the file has no content?
     * @param intervalToCheckModifyTime  How many milliseconds can go by before the file is
     *                                   checked for changes again?
     * @throws java.io.IOException If the file can't be read.
     */
    FileBinder(
            ErrorReport errorReport,
            String fileName,
            boolean canFileBeEmpty,
            long intervalToCheckModifyTime)
            throws IOException {
        super(errorReport, fileName, canFileBeEmpty, intervalToCheckModifyTime);
        init(fileName);
    }

    /**
     * The binder counts as complete only while nothing has been written to the unknown binder. A
     * single missing-record call makes it incomplete.
     */
    public boolean doIsComplete() {
        return m_unknownBinder.size() == 0;
    }

    /**
     * The unknown-record file sits in the same directory as the main CSV file.
     */
    private void init(String fileName) throws IOException {
        File csvFile = new File(fileName);
        // If fileName has no directory part, getParent() returns null. File then treats the name
        // alone, so the file resolves against the working directory.
        File missingFile = new File(csvFile.getParent(), "binder_unknown.csv");
        m_unknownBinder = CoreFileBinder.createBinderUnknown(missingFile.getPath());
    }

    /**
     * Returns null when the path can't form a URL. The error is reported before returning.
     */
    public URL getBinderUnknown() {
        try {
            return m_unknownBinder.getFile().toURI().toURL();
        } catch (MalformedURLException e) {
            getErrorReport().report(e);
            return null;
        }
    }

    /**
     * Called when a record is not found for a particular set of input data. We record
     * these missing records in a unique CSV file so they're ready to fill in.
     */
    protected void onMissingRecord(
            double latitude,
            double longitude,
            double range,
            Integer streamIdx,
            BandId bandId,
            Double date) {
        // A null date fails on unboxing in roundTime. That NullPointerException is not caught here
        // and reaches the caller.
        try {
            double reasonableTime = roundTime(date);
            // Have we found or created this Channel?
            ChannelRecord chanRec = m_unknownBinder.findOrCreateChannel(
                    new Position(latitude, longitude),
                    range,
                    bandId,
                    LONG_FUTURE);
            // A non-null result means this channel was already recorded, so only its start time
            // may need moving earlier.
            if (chanRec != null) {
                checkRecordDate(chanRec, reasonableTime);
                return;
            }

            // We have to create a Channel from scratch.
            // Check whether we have another channel for this instrument
            InstrumentId instrumentId = bandId.getDataSource();
            // The search uses FUTURE in seconds, while findOrCreateChannel above uses LONG_FUTURE
            // in nanoseconds.
            ChannelRecord existingChannel = m_unknownBinder
                    .doFindInstrumentChannelRecord(instrumentId, FUTURE);
            String networkName = "XX";
            // New stations are named by how many records the unknown binder holds, e.g. 7 records
            // gives "S0007".
            String stationName = "S" + String.format("%04d", m_unknownBinder.size());
            // Reusing the station of another channel of the same instrument keeps all of that
            // instrument's channels under one station.
            if (existingChannel != null) {
                networkName = existingChannel.getStation().getStationPath().getNetwork();
                stationName = existingChannel.getStation().getStationPath().getStation();
            }

            // Pulls every other channel of this station back to a shared start time. The new
            // channel then starts at the returned time.
            reasonableTime = checkAllRecordsDate(networkName, stationName, reasonableTime);

            String channelName = ChannelNameHelper.getDefaultChannelName(streamIdx);
            ChannelPath chanPath = new ChannelPath(networkName, stationName, channelName);
            StationRecord stationRec = new StationRecord(
                    chanPath,
                    new Position(latitude, longitude, 0),
                    "Network Name", "City, State");
            ChannelRecord.Builder builder = new ChannelRecord.Builder(
                    stationRec,
                    chanPath,
                    streamIdx,
                    new Epoch(reasonableTime));
            builder.setInstrument(new InstrumentRecord(instrumentId));
            m_unknownBinder.add(builder.build());
        } catch (IOException e) {
            // An I/O failure is only logged, so this missing record goes unrecorded.
            Log.warning(this, 1, "Error updating unknown binder:", e);
        }
    }

    /**
     * Called when a record is not found for a particular set of input data. We record
     * these missing records in a unique CSV file so they're ready to fill in.
     */
    protected void onMissingRecord(ChannelPath channelPath, Double date) {
        try {
            double reasonableTime = roundTime(date);
            // Have we found or created this Channel?
            ChannelRecord chanRec =
                    m_unknownBinder.findOrCreateChannel(channelPath, LONG_FUTURE);
            if (chanRec != null) {
                checkRecordDate(chanRec, reasonableTime);
                return;
            }

            reasonableTime = checkAllRecordsDate(
                    channelPath.getNetwork(), channelPath.getStation(), reasonableTime);

            // A bare channel path carries no location or instrument, so a null position and a
            // fixed instrument id are written instead.
            StationRecord stationRec = new StationRecord(
                    channelPath,
                    Position.NULL_POSITION,
                    "Network Name", "City, State");
            ChannelRecord.Builder builder = new ChannelRecord.Builder(
                    stationRec,
                    channelPath,
                    new Epoch(reasonableTime));
            builder.setInstrument(new InstrumentRecord(NmxInstrumentId.get(1, 1234)));
            m_unknownBinder.add(builder.build());
        } catch (IOException e) {
            // An I/O failure is only logged, so this missing record goes unrecorded.
            Log.warning(this, 1, "Error updating unknown binder:", e);
        }
    }

    /**
     * Truncates the given time (in seconds) to the start of its hour.
     */
    private static double roundTime(double in) {
        // Truncation uses the default time zone of the JVM. With a UTC default, 3725.5 s becomes
        // 3600.0 s.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) Time.secondsToMillis(in));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        return Time.millisToSeconds(cal.getTimeInMillis());
    }

    /**
     * If there's an existing unknown record for this station that's newer than the given time, then
     * update it into the past to the given time.
     */
    private ChannelRecord checkRecordDate(ChannelRecord oldRecord, double reasonableTime) {
        // Records with no epoch, or one that already starts at or before the time, are returned
        // unchanged.
        if (oldRecord.getValidEpoch() == null
                || oldRecord.getValidEpoch().getStart() <= reasonableTime) {
            return oldRecord;
        }
        // The rebuilt record keeps the old end, station, path, index, orientation, instrument,
        // rate, sensor and response path. Only the start changes.
        ChannelRecord.Builder chanBuilder = new ChannelRecord.Builder(
                oldRecord.getStation(),
                oldRecord.getChannelPath(),
                oldRecord.getChannelIndex(),
                new Epoch(reasonableTime, oldRecord.getValidEpoch().getEnd()))
                .setAzimuth(oldRecord.getAzimuth())
                .setDip(oldRecord.getDip());
        chanBuilder.setInstrument(oldRecord.getInstrument())
                .setSampleRate(oldRecord.getSampleRate())
                .setSensorName(oldRecord.getSensorName());
        chanBuilder.setResponsePath(oldRecord.getResponsePath());
        ChannelRecord newRecord = chanBuilder.build();

        try {
            // A record's epoch is replaced by removing the old record and adding the rebuilt one.
            // On failure the old record is returned.
            m_unknownBinder.remove(oldRecord);
            m_unknownBinder.add(newRecord);
            return newRecord;
        } catch (IOException e) {
            Log.warning(this, 2, "Error updating unknown binder:", e);
            return oldRecord;
        }
    }

    /**
     * If there are any channels for this station with later dates then use the given date as the
     * earliest possible and allow all channels to start there.  Then validate that time against
     * the rest of the channels.
     */
    private double checkAllRecordsDate(String networkName, String stationName, double reasonableTime)
            throws IOException {
        List<ChannelRecord> otherRecs =
                m_unknownBinder.findAllRecordsForStation(networkName, stationName);
        double earliest = reasonableTime;
        for (ChannelRecord cr : otherRecs) {
            if (cr.getValidEpoch() == null) {
                continue;
            }
            if (cr.getValidEpoch().getStart() < earliest) {
                earliest = cr.getValidEpoch().getStart();
            }
        }
        // The returned time is always truncated to the hour, and every channel of the station is
        // pulled back to it.
        earliest = roundTime(earliest);
        for (ChannelRecord cr : otherRecs) {
            checkRecordDate(cr, earliest);
        }
        return earliest;
    }

    @Override
    public Responsible getResponsible(ChannelRecord channelRecord)
            throws Exception {
        // Responses can only be loaded for records whose source is a file URL. Any other protocol
        // throws.
        if (!channelRecord.getSource().getProtocol().equals(SCHEME_FILE)) {
            throw new IllegalStateException(
                    "File Binder can only load responses from files."
            );
        }

        // The response path is relative to the directory of the source file. For example, source
        // /data/binder.csv with path resp/a.resp gives /data/resp/a.resp.
        File file = new File(
                new File(channelRecord.getSource().getPath()).getParentFile(),
                channelRecord.getResponsePath()
        );

        return new ChannelRecordResponsible(
                file.toURI().toURL(),
                channelRecord
        );
    }
}
