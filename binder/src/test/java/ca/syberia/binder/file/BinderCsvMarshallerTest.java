/*
 * Checks BinderCsvMarshaller by writing channel records as CSV text and reading text back into
 * records. Written output is a commented header followed by one row per record, sorted, with
 * columns in a fixed order. Reading drops rows without a channel code or a usable epoch and fails
 * on any cell that does not parse, naming the column and the 1-based line. The static T0, T1 and
 * record helper are shared with the file, web and keeper tests.
 */
package ca.syberia.binder.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.RecordMap;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BinderCsvMarshallerTest {

    public static final double T0 = 1700000000.0; // 2023-11-14T22:13:20Z
    /**
     * One day after T0, written as 2023-11-15T22:13:20.000Z.
     */
    public static final double T1 = T0 + 86400.0;

    private final BinderCsvMarshaller m_marshaller = new BinderCsvMarshaller(null);

    /**
     * Builds a record for station NN.STA1 with fixed position, names, azimuth, dip, sample rate,
     * sensor and response path; a null end gives an open epoch, which is written as an empty end
     * column.
     */
    public static ChannelRecord record(String location, String channel, Double end, InstrumentRecord instrument) {
        StationRecord station = new StationRecord(new StationPath("NN", "STA1"), new Position(45.0, -75.0, 120),
                "Net", "Station One");
        return new ChannelRecord.Builder(station, new ChannelPath("NN", "STA1", location, channel), new Epoch(T0, end))
                .setInstrument(instrument).setAzimuth(0.0).setDip(-90.0).setSampleRate(100.0)
                .setSensorName("sensor").setResponsePath("resp/a.resp").build();
    }

    /**
     * Writes the given records to a string through the marshaller, passing them as a modifiable
     * ArrayList.
     */
    private String write(ChannelRecord... records) throws IOException {
        StringWriter writer = new StringWriter();
        m_marshaller.writeRecords(writer, new ArrayList<>(Arrays.asList(records)));
        return writer.toString();
    }

    @Test
    public void writesHeaderThenOneSortedRowPerRecordInColumnOrder() throws IOException {
        ChannelRecord named = record("00", "HHZ", T1, new InstrumentRecord(NmxInstrumentId.get("ModelA", 101), "box"));
        ChannelRecord unknown = record("", "HHE", null, new InstrumentRecord(TokenConstants.UNKNOWN_INSTRUMENT));

        // The split accepts both \n and \r\n line ends.
        String[] lines = write(named, unknown).split("\r?\n");

        assertEquals(3, lines.length);
        assertEquals("#" + RecordMap.COMMENT_HEADER, lines[0]);
        // The row with an empty location sorts before location 00. HHE gets channel index 3 and
        // HHZ gets 1. An unknown instrument leaves the model, serial and alias columns empty, and
        // an open epoch leaves the end column empty. The elevation is written as 120 with no
        // decimal part.
        assertEquals("NN,STA1,,HHE,3,Net,Station One,45.0,-75.0,120,0.0,-90.0,,,,sensor,100.0,"
                + "2023-11-14T22:13:20.000Z,,resp/a.resp", lines[1]);
        assertEquals("NN,STA1,00,HHZ,1,Net,Station One,45.0,-75.0,120,0.0,-90.0,ModelA,101,box,sensor,100.0,"
                + "2023-11-14T22:13:20.000Z,2023-11-15T22:13:20.000Z,resp/a.resp", lines[2]);
    }

    @Test
    public void readsBackTheRecordsWritten() throws IOException {
        // Covers a null location, an instrument without an alias, an unknown instrument, and a
        // station with no position whose instrument is made from two numbers.
        List<ChannelRecord> records = Arrays.asList(
                record("00", "HHZ", T1, new InstrumentRecord(NmxInstrumentId.get("ModelA", 101), "box")),
                record(null, "HHN", null, new InstrumentRecord(NmxInstrumentId.get("ModelA", 101))),
                record("10", "HHE", T1, new InstrumentRecord(TokenConstants.UNKNOWN_INSTRUMENT)),
                new ChannelRecord.Builder(new StationRecord(new StationPath("NN", "STA2"), null), 
                        new ChannelPath("NN", "STA2", "BHZ"), new Epoch(T0)).setInstrument(
                        new InstrumentRecord(NmxInstrumentId.get(7, 3), "other")).build());

        List<ChannelRecord> read = m_marshaller.readRecords(
                new StringReader(write(records.toArray(new ChannelRecord[0]))));

        assertEquals(4, read.size());
        // The order is not checked, since the writer sorts the rows.
        assertTrue(read.containsAll(records));
    }

    @Test
    public void skipsRowsWithoutChannelCodeOrWithAnImpossibleEpoch() throws IOException {
        // Row 1 has no channel code and row 2 ends on the 13th before starting on the 14th, so
        // both are skipped. Row 3 has no start time and is skipped as well. Only row 4 is kept,
        // and its empty location gives the three-part path.
        String csv = "NN,STA1,,,,,,,,,,,,,,,,2023-11-14T22:13:20.000Z,,\n"
                + "NN,STA1,,HHZ,,,,,,,,,,,,,,2023-11-14T22:13:20.000Z,2023-11-13T22:13:20.000Z,\n"
                + "NN,STA1,,HHN,,,,,,,,,,,,,,,,\n"
                + "NN,STA1,,HHE,,,,,,,,,,,,,,2023-11-14T22:13:20.000Z,,\n";

        List<ChannelRecord> read = m_marshaller.readRecords(new StringReader(csv));

        assertEquals(1, read.size());
        assertEquals(new ChannelPath("NN", "STA1", "HHE"), read.get(0).getChannelPath());
    }

    @Test
    public void badNumberOrTimeFailsTheReadNamingColumnAndLine() {
        assertReadFails("NN,STA1,,HHZ,,,,,,,,,,,,,,2023-11-14T22:13:20.000Z,,\n"
                + "NN,STA1,,HHN,x,,,,,,,,,,,,,2023-11-14T22:13:20.000Z,,\n", "channel index line 2");
        assertReadFails("NN,STA1,,HHZ,,,,north,,,,,,,,,,2023-11-14T22:13:20.000Z,,\n", "latitude line 1");
        // A start time without the full ISO form is rejected.
        assertReadFails("NN,STA1,,HHZ,,,,,,,,,,,,,,2023-11-14 22:13,,\n", "valid start time line 1");
        // February 30 does not exist, so this start time is rejected rather than rolled over into
        // March.
        assertReadFails("NN,STA1,,HHZ,,,,,,,,,,,,,,2022-02-30T00:00:00.000Z,,\n", "valid start time line 1");
    }

    private void assertReadFails(String csv, String expectedMessageEnd) {
        try {
            m_marshaller.readRecords(new StringReader(csv));
            fail("read should fail");
        } catch (IOException e) {
            // The message is passed as the assert message, so a failure shows the text that was
            // actually produced.
            assertTrue(e.getMessage(), e.getMessage().endsWith("Invalid " + expectedMessageEnd));
        }
    }
}
