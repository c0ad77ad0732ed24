/*
 * Checks FileBinder, which answers lookups from a CSV file written by BinderCsvMarshaller and
 * notes what it cannot find in a binder_unknown.csv beside it. The tests cover lookups by path,
 * band, instrument and position, and how an edited file is picked up after the check interval or
 * straight away on update. They also check the rows written to the unknown file, whose start times
 * are cut to the hour and whose stations get generated XX names. Every test writes its CSV into a
 * temporary folder through writeCsv and reads the unknown file back with the same marshaller.
 */
package ca.syberia.binder.file;

import static ca.syberia.binder.file.BinderCsvMarshallerTest.T0;
import static ca.syberia.binder.file.BinderCsvMarshallerTest.T1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBinderTest {

    /**
     * 1700000000 is 800 seconds past the hour 1699999200 (3600 * 472222).
     */
    private static final double HOUR_OF_T0 = 1699999200.0; // T0 truncated to the hour
    private static final InstrumentId INSTRUMENT = NmxInstrumentId.get("ModelA", 101);
    private static final ChannelPath HHZ = new ChannelPath("NN", "STA1", "00", "HHZ");

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final ChannelRecord m_record = BinderCsvMarshallerTest.record("00", "HHZ", null,
            new InstrumentRecord(INSTRUMENT, "box"));

    /**
     * Rewrites binder.csv in place and pushes its modification time at least 2000 ms past the
     * previous one. Two writes that land in the same clock tick therefore still show a later time.
     * On the first call the file does not exist yet, so lastModified gives 0 and max(2000, now)
     * keeps the real time.
     */
    private File writeCsv(ChannelRecord... records) throws IOException {
        File csv = new File(m_folder.getRoot(), "binder.csv");
        long previousModified = csv.lastModified();
        try (Writer writer = new FileWriter(csv)) {
            new BinderCsvMarshaller(null).writeRecords(writer, new ArrayList<>(Arrays.asList(records)));
        }
        csv.setLastModified(Math.max(previousModified + 2000, csv.lastModified()));
        return csv;
    }

    /**
     * Reads the binder's unknown-file location back as records, through the same CSV format as the
     * main file.
     */
    private List<ChannelRecord> readUnknown(FileBinder binder) throws IOException {
        try (Reader reader = new FileReader(new File(binder.getBinderUnknown().getPath()))) {
            return new BinderCsvMarshaller(null).readRecords(reader);
        }
    }

    private static long nanos(double seconds) {
        return (long) (seconds * 1e9);
    }

    @Test
    public void findsRecordsOfTheFile() throws Exception {
        FileBinder binder = new FileBinder(null, writeCsv(m_record).getPath());

        assertEquals(m_record, binder.findChannel(HHZ, nanos(T0 + 10)));
        assertEquals(m_record, binder.findChannel(m_record.getBandId(), nanos(T0 + 10)));
        assertEquals(m_record.getInstrument(), binder.findInstrument(INSTRUMENT, nanos(T0 + 10)).getInstrument());
        assertEquals(Collections.singleton(m_record.getStation()),
                binder.findStations(new Position(45.0, -75.0), 10.0, nanos(T0 + 10)));
        assertTrue(binder.isComplete());
        // The record's response path resp/a.resp is resolved against the folder that holds the CSV
        // file.
        assertEquals(new File(m_folder.getRoot(), "resp/a.resp").toURI().toURL(),
                binder.getResponsible(binder.findChannel(HHZ, nanos(T0 + 10))).getResponseUrl());
    }

    @Test
    public void editOfTheFileIsPickedUpAfterTheIntervalOrAtOnceAfterUpdate() throws Exception {
        File csv = writeCsv(m_record);
        // Same file with check intervals of one hour and 50 ms; only the interval differs between
        // the two binders.
        FileBinder slow = new FileBinder(null, csv.getPath(), false, 3600000L);
        FileBinder fast = new FileBinder(null, csv.getPath(), false, 50L);
        assertEquals(Double.valueOf(100.0), slow.findChannel(HHZ, nanos(T0 + 10)).getSampleRate());
        assertEquals(Double.valueOf(100.0), fast.findChannel(HHZ, nanos(T0 + 10)).getSampleRate());

        ChannelRecord edited = new ChannelRecord.Builder(m_record.getStation(), HHZ, m_record.getValidEpoch())
                .setInstrument(m_record.getInstrument()).setSampleRate(250.0).build();
        ChannelRecord added = BinderCsvMarshallerTest.record("00", "HHN", null, m_record.getInstrument());
        writeCsv(edited, added);
        // lookups that read the new file before the binders check it must not keep the old records
        assertEquals(added, slow.findChannel(added.getChannelPath(), nanos(T0 + 10)));
        fast.findStations(new Position(45.0, -75.0), 10.0, nanos(T0 + 10));
        // Sleeps twice the fast binder's 50 ms interval, so its check is due before the next
        // lookup.
        Thread.sleep(100);

        // Within its hour-long interval the slow binder still answers HHZ with the old sample
        // rate; update() below makes it read the file at once.
        assertEquals(Double.valueOf(100.0), slow.findChannel(HHZ, nanos(T0 + 10)).getSampleRate());
        assertEquals(Double.valueOf(250.0), fast.findChannel(HHZ, nanos(T0 + 10)).getSampleRate());
        slow.update();
        assertEquals(Double.valueOf(250.0), slow.findChannel(HHZ, nanos(T0 + 10)).getSampleRate());
    }

    @Test
    public void missingPathIsWrittenToTheUnknownFileAndMovedEarlier() throws Exception {
        FileBinder binder = new FileBinder(null, writeCsv(m_record).getPath());
        ChannelPath missing = new ChannelPath("NN", "STA9", "HHZ");

        // The missing path is written to binder_unknown.csv with its start cut to the hour:
        // 1700000000 becomes 1699999200.
        binder.createChannel(missing, nanos(T0));

        assertNull(binder.findChannel(missing, nanos(T0)));
        assertFalse(binder.isComplete());
        assertEquals(new File(m_folder.getRoot(), "binder_unknown.csv").toURI().toURL(), binder.getBinderUnknown());
        List<ChannelRecord> unknown = readUnknown(binder);
        assertEquals(1, unknown.size());
        assertEquals(missing, unknown.get(0).getChannelPath());
        assertEquals(HOUR_OF_T0, unknown.get(0).getValidEpoch().getStart(), 0.0);

        // Asking again one day earlier keeps a single row and moves its start back to 1699999200 -
        // 86400 = 1699912800.
        binder.createChannel(missing, nanos(T0 - 86400));

        unknown = readUnknown(binder);
        assertEquals(1, unknown.size());
        assertEquals(HOUR_OF_T0 - 86400, unknown.get(0).getValidEpoch().getStart(), 0.0);
    }

    @Test
    public void missingInstrumentBandsGetANewStationWithDefaultChannelNames() throws Exception {
        FileBinder binder = new FileBinder(null, writeCsv(m_record).getPath());
        InstrumentId missing = NmxInstrumentId.get("ModelA", 202);
        Position position = new Position(50.0, -100.0);

        // Index 1 gets the default channel name 1 and index 2001 gets BX1, both under the new
        // station XX.S0000 at the given position.
        binder.createChannel(position, 10.0, BandId.get(missing, BandId.getTimeSeriesBandName(1)), nanos(T0));
        binder.createChannel(position, 10.0, BandId.get(missing, BandId.getTimeSeriesBandName(2001)), nanos(T1));
        // a known instrument away from its station counts as missing there
        binder.createChannel(position, 10.0, m_record.getBandId(), nanos(T1));

        List<ChannelRecord> unknown = readUnknown(binder);
        assertEquals(3, unknown.size());
        assertEquals(new ChannelPath("XX", "S0000", "1"), unknown.get(0).getChannelPath());
        assertEquals(new ChannelPath("XX", "S0000", "BX1"), unknown.get(1).getChannelPath());
        // The known instrument asked for at a position away from its own station gets a separate
        // station, S0002.
        assertEquals(new ChannelPath("XX", "S0002", "1"), unknown.get(2).getChannelPath());
        assertEquals(missing, unknown.get(1).getInstrument().getInstrumentId());
        assertEquals(new StationPath("XX", "S0000"), unknown.get(1).getStationPath());
        // The generated station takes the requested position with an elevation of 0.
        assertEquals(new Position(50.0, -100.0, 0), unknown.get(1).getStation().getMapLocation());
        assertEquals(HOUR_OF_T0, unknown.get(0).getValidEpoch().getStart(), 0.0);
        // Writing the band to the unknown file does not make it findable.
        assertNull(binder.findChannel(BandId.get(missing, BandId.getTimeSeriesBandName(1)), nanos(T0)));
    }
}
