/*
 * Drives BinderKeeper through reset calls and checks which binder it builds from a location
 * string. An http URL served by a local BinderServer gives a WebBinder, and a CSV path gives a
 * FileBinder. An ftp URL or a missing file gives no binder at all. Failures are never thrown to
 * the test: they go to the error list handed to the keeper, so each test either expects that list
 * to stay empty or checks the exception types in the order they were reported.
 */
package ca.syberia.binder;

import static ca.syberia.binder.file.BinderCsvMarshallerTest.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.file.BinderCsvMarshaller;
import ca.syberia.binder.file.BinderCsvMarshallerTest;
import ca.syberia.binder.file.FileBinder;
import ca.syberia.binder.web.WebBinder;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.standin.BinderServer;
import ca.syberia.util.channelpath.ChannelPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinderKeeperTest {

    /**
     * One hour after the record's start T0, in nanoseconds: (1700000000 + 3600) * 1e9 =
     * 1.7000036e18, well inside the long range; the record's epoch has no end, so this time falls
     * inside it.
     */
    private static final long TIME_NS = (long) ((T0 + 3600) * 1e9);
    private static final ChannelPath HHZ = new ChannelPath("NN", "STA1", "00", "HHZ");

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final List<Throwable> m_errors = new ArrayList<>();
    /**
     * The keeper hands each error to this callback, so every reported Throwable lands in m_errors
     * in the order it happened.
     */
    private final BinderKeeper m_keeper = new BinderKeeper(m_errors::add);
    private final ChannelRecord m_record = BinderCsvMarshallerTest.record("00", "HHZ", null,
            new InstrumentRecord(NmxInstrumentId.get("ModelA", 101), "box"));

    @Test
    public void buildsAWebBinderWithTheKeyOfTheUrl() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one in use; the server
        // is given the key KEY, which the URL below carries.
        BinderServer server = new BinderServer(0, new File(getClass().getResource("/channels.json").toURI()), "KEY");
        try {
            m_keeper.reset(true, "http://127.0.0.1:" + server.getPort() + "/?apiKey=KEY");

            assertTrue(m_keeper.getBinder() instanceof WebBinder);
            assertTrue(m_keeper.isEnabled());
            assertEquals("KEY", m_keeper.getApiKey());
            assertTrue(new File(m_keeper.getCacheFile()).exists());
            assertEquals(m_record, m_keeper.getBinder().findChannel(HHZ, TIME_NS));
            // Disabling takes no location and leaves the keeper with no binder.
            m_keeper.reset(false);
            assertNull(m_keeper.getBinder());
            assertFalse(m_keeper.isEnabled());
        } finally {
            server.stop();
        }
        // Checked after the finally, so the server is stopped even when this assert fails.
        assertEquals(Collections.emptyList(), m_errors);
    }

    @Test
    public void buildsAFileBinderFromAPath() throws IOException {
        File csv = new File(m_folder.getRoot(), "binder.csv");
        try (Writer writer = new FileWriter(csv)) {
            new BinderCsvMarshaller(null).writeRecords(writer, new ArrayList<>(Collections.singletonList(m_record)));
        }

        m_keeper.reset(true, csv.getPath());

        assertTrue(m_keeper.getBinder() instanceof FileBinder);
        assertTrue(m_keeper.isEnabled());
        assertEquals(m_record, m_keeper.getBinder().findChannel(HHZ, TIME_NS));
        assertEquals(Collections.emptyList(), m_errors);
    }

    @Test
    public void unknownProtocolOrMissingFileIsReportedAndLeavesNoBinder() {
        m_keeper.reset(true, "ftp://127.0.0.1/binder.csv");
        assertNull(m_keeper.getBinder());
        assertFalse(m_keeper.isEnabled());
        // The first failure sits at index 0; the missing-file case below adds its error at index 1
        // instead of replacing this one.
        assertTrue(m_errors.get(0) instanceof IOException);

        m_keeper.reset(true, new File(m_folder.getRoot(), "missing.csv").getPath());
        assertNull(m_keeper.getBinder());
        assertFalse(m_keeper.isEnabled());
        assertTrue(m_errors.get(1) instanceof FileNotFoundException);
    }
}
