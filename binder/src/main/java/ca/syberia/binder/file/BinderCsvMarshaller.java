/*
 * Converts lists of ChannelRecord to and from CSV text. writeRecords sorts the records by channel
 * path, writes the RecordMap header as a comment line, then writes one line per record, filled by
 * the record itself. readRecords parses each line column by column into station, instrument and
 * channel records, tagging each with the source URL. A StatefulRecordMap remembers the column
 * being read so that a bad value can be reported with its column header and line.
 */
package ca.syberia.binder.file;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.CsvRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.RecordMap;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.BinderMarshaller;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;
import ca.syberia.util.StringHelper;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads and writes channel records as CSV, one record per line, with columns in the order of
 * {@link RecordMap}. Records without a channel code are skipped when reading.
 */
public class BinderCsvMarshaller implements BinderMarshaller
{
    /**
     * Field delimiter used by both writers; the reader relies on CsvReader's default delimiter.
     */
    static final char   COMMA = ',';
    /**
     * Set as the source on every record built by readRecords.
     */
    private final URL   m_source;                  // for the source record source type

    public BinderCsvMarshaller(URL source)
    {
        m_source = source;
    }

    public void writeRecords(Writer writer, List<ChannelRecord> records) throws IOException
    {
        // Sorts the caller's list in place, so the file is ordered by channel path string.
        sortRecordsByFullCode(records);

        CsvWriter csv = new CsvWriter(writer, COMMA);
        // Written as a comment so that readRecords, which turns comment handling on, skips it when
        // reading back.
        csv.writeComment(RecordMap.COMMENT_HEADER);
        for (CsvRecord record : records)
        {
            BinderCsvMarshaller.writeRecord(csv, record);
        }
        csv.flush();
        csv.close();
    }

    /**
     * Writes one record line with no header, for callers that want a record as CSV text.
     */
    public static void writeRecord(StringWriter stringWriter, CsvRecord record) throws IOException
    {
        BinderCsvMarshaller.writeRecord(new CsvWriter(stringWriter, COMMA), record);
    }

    private static void writeRecord(CsvWriter csv, CsvRecord record) throws IOException
    {
        // Sized to the RecordMap column count and pre-filled with empty strings, so columns a
        // record leaves unset are written as empty fields.
        String[] values = new String[NUM_RECORD_ATTRIBUTES];
        Arrays.fill(values, "");
        for (String value : record.addRecordValues(values, getDateFormatter()))
            csv.write(value);
        csv.endRecord();
    }

    /**
     * Maps an empty field to null and passes null through unchanged.
     */
    private String checkEmpty(String check)
    {
        if ((check != null) && check.isEmpty())
            return null;
        return check;
    }

    public List<ChannelRecord> readRecords(Reader r) throws IOException
    {
        DateFormatter dateFormatter = getDateFormatter();
        CsvReader csv = new CsvReader(r);
        csv.setUseComments(true);
        List<ChannelRecord> records = new ArrayList<ChannelRecord>();
        StatefulRecordMap ordinal = new StatefulRecordMap();
        try
        {
            while (csv.readRecord())
            {
                // Network and station codes skip checkEmpty, so empty text reaches StationPath as
                // is.
                String networkCode = csv.get(ordinal.ordinal(RecordMap.NETWORK_CODE));
                String stationCode = csv.get(ordinal.ordinal(RecordMap.STATION_CODE));
                String locationCode = checkEmpty(csv.get(ordinal.ordinal(RecordMap.LOCATION_CODE)));
                String channelCode = checkEmpty(csv.get(ordinal.ordinal(RecordMap.CHANNEL_CODE)));
                String channelIndexText = checkEmpty(csv.get(ordinal.ordinal(RecordMap.CHANNEL_INDEX)));
                Integer channelIndex = null;
                // A value such as abc makes Integer.valueOf throw NumberFormatException outside
                // the inner try, so the outer catch ends the whole read with an IOException naming
                // the channel index column.
                if (channelIndexText != null)
                    channelIndex = Integer.valueOf(channelIndexText);
                String networkName = checkEmpty(csv.get(ordinal.ordinal(RecordMap.NETWORK_NAME)));
                String stationName = checkEmpty(csv.get(ordinal.ordinal(RecordMap.STATION_NAME)));
                Double latitude = readDouble(csv.get(ordinal.ordinal(RecordMap.LATITUDE)));
                Double longitude = readDouble(csv.get(ordinal.ordinal(RecordMap.LONGITUDE)));
                Double elevation = readDouble(csv.get(ordinal.ordinal(RecordMap.ALTITUDE)));
                Position earthLocation = null;
                // A position is built only when both latitude and longitude are present; elevation
                // is optional.
                if ((latitude != null) && (longitude != null))
                {
                    if (elevation != null)
                        earthLocation = new Position(latitude, longitude, elevation);
                    else
                        earthLocation = new Position(latitude, longitude);
                }
                Double azimuth = readDouble(csv.get(ordinal.ordinal(RecordMap.AZIMUTH)));
                Double dip = readDouble(csv.get(ordinal.ordinal(RecordMap.DIP)));
                String model = csv.get(ordinal.ordinal(RecordMap.INSTRUMENT_MODEL));
                String number = checkEmpty(csv.get(ordinal.ordinal(RecordMap.INSTRUMENT_SERIAL)));
                int serial;
                // A missing serial falls back to the unknown-instrument serial; a non-numeric one
                // throws and ends the read like a bad channel index.
                if (number == null)
                    serial = TokenConstants.UNKNOWN_INSTRUMENT.getSerial();
                else
                    serial = Integer.parseInt(number);
                InstrumentId instrumentId = NmxInstrumentId.get(model, serial);
                String instrumentName = checkEmpty(csv.get(ordinal.ordinal(RecordMap.INSTRUMENT_NAME)));
                String sensorName = checkEmpty(csv.get(ordinal.ordinal(RecordMap.SENSOR_NAME)));
                Double sampleRate = readDouble(csv.get(ordinal.ordinal(RecordMap.SAMPLE_RATE)));
                Double startTime = readTime(dateFormatter, csv.get(ordinal.ordinal(RecordMap.START_TIME)));
                Double endTime = readTime(dateFormatter, csv.get(ordinal.ordinal(RecordMap.END_TIME)));
                String responseUri = checkEmpty(csv.get(ordinal.ordinal(RecordMap.RESPONSE_URI)));

                // Only IllegalArgumentExceptions from building paths and records are caught here;
                // they skip this one line and reading continues.
                try
                {
                    StationPath stationId = new StationPath(networkCode, stationCode);
                    StationRecord stationRecord = new StationRecord(stationId, earthLocation, networkName, stationName);
                    ChannelPath channelPath = null;
                    // A row without a channel code describes only a station and yields no record.
                    if (!StringHelper.isBlank(channelCode))
                    {
                        channelPath = new ChannelPath(networkCode, stationCode, locationCode, channelCode);
                        InstrumentRecord instrumentRecord = new InstrumentRecord(instrumentId, instrumentName);
                        // Reads nothing; it only sets START_TIME as the last attribute.
                        ordinal.ordinal(RecordMap.START_TIME);
                        Epoch validEpoch = new Epoch(startTime, endTime);
                        ChannelRecord.Builder channelBuilder = new ChannelRecord.Builder(stationRecord, channelPath,
                                channelIndex, validEpoch).setAzimuth(azimuth).setDip(dip).setInstrument(instrumentRecord)
                                .setSensorName(sensorName).setSampleRate(sampleRate).setSource(m_source)
                                .setResponsePath(responseUri);
                        records.add(channelBuilder.build());
                        Log.debug(this, 1, "Parsed: " + csv.getRawRecord());
                    }
                    else
                    {
                        if (Log.isVerbose())
                            Log.verbose(this, 50, "Skipping channel-less station " + stationId);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // getCurrentRecord is zero-based, so one is added to give a one-based line
                    // number.
                    Log.warning(ChannelRecord.class, 1, "Ignoring line with illegal parameter, line "
                            + (csv.getCurrentRecord() + 1), e);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // The anonymous IOException subclass calls initCause in its initializer to keep the
            // original exception. The message names the column last passed to ordinal.
            throw new IOException("Error reading channel record. Invalid " + ordinal.getLastAttribute().getHeader()
                    + " line " + (csv.getCurrentRecord() + 1))
            {
                {
                    initCause(e);
                }
            };
        }
        catch (ParseException e)
        {
            throw new IOException("Error reading channel record. Invalid " + ordinal.getLastAttribute().getHeader()
                    + " line " + (csv.getCurrentRecord() + 1))
            {
                {
                    initCause(e);
                }
            };
        }
        catch (IOException e)
        {
            // An I/O error belongs to no column. The record that failed follows the last one read,
            // and getCurrentRecord is zero-based, so two are added.
            throw new IOException("Error reading channel record line " + (csv.getCurrentRecord() + 2))
            {
                {
                    initCause(e);
                }
            };
        }
        finally
        {
            // The reader is closed on success and on every error path.
            csv.close();
        }
        return records;
    }

    /**
     * Returns the DateFormatter used for Start Time and End Time in CSV.
     * 
     * @return formatter
     */
    protected static DateFormatter getDateFormatter()
    {
        // The same formatter is used for reading and writing, so written start and end times parse
        // back.
        return DateFormats.getISO8601StrictWithMillis();
    }

    /**
     * Null or empty text gives null; other text that isn't a number throws NumberFormatException.
     */
    private Double readDouble(String value)
    {
        if ((value == null) || value.isEmpty())
            return null;
        return Double.valueOf(value);
    }

    private Double readTime(DateFormatter dateFormatter, String value) throws ParseException
    {
        if ((value == null) || value.isEmpty())
            return null;

        // Times are stored as seconds in a Double.
        return dateFormatter.parseToSeconds(value);
    }

    /**
     * Equals the number of CSV columns, one per RecordMap constant.
     */
    protected static final int NUM_RECORD_ATTRIBUTES = RecordMap.values().length;

    /**
     * Keep track of the type of attribute being read. Used for descriptive error messages.
     */
    protected static class StatefulRecordMap
    {
        /**
         * Null until the first column is read.
         */
        private RecordMap m_lastAttribute;

        /**
         * Remembers the attribute for error messages and returns its column position.
         */
        public int ordinal(RecordMap attribute)
        {
            m_lastAttribute = attribute;
            return attribute.ordinal();
        }

        public RecordMap getLastAttribute()
        {
            return m_lastAttribute;
        }
    }

    private void sortRecordsByFullCode(List<ChannelRecord> records)
    {
        // Lists of zero or one record are already in order.
        if (records.size() > 1)
        {
            Collections.sort(records, new Comparator<ChannelRecord>()
            {
                public int compare(ChannelRecord o1, ChannelRecord o2)
                {
                    // Compares full channel path strings lexically.
                    return o1.getChannelPath().getPath()
                            .compareTo(o2.getChannelPath().getPath());
                }
            });
        }
    }
}
