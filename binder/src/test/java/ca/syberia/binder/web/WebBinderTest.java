/*
 * Checks WebBinder against a local BinderServer loaded from channels.json. It covers lookups and
 * the server URLs that the binder reports, and channels that stay incomplete after creation. It
 * also covers the CSV cache file, which answers while the server is down and is cleared when the
 * server reports a newer change. A wrong key gives an HTTP 401 failure, and a down server fails a
 * few times and then backs off. Bad JSON replies fail the lookup, and JsonHttpService ends its
 * client even when a request throws. Each binder is built through binder(), which stops its timer,
 * so status checks happen only when a test calls update().
 */
package ca.syberia.binder.web;

import static ca.syberia.binder.file.BinderCsvMarshallerTest.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.file.BinderCsvMarshaller;
import ca.syberia.binder.file.BinderCsvMarshallerTest;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.standin.BinderServer;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.QueryString;
import ca.syberia.web.SimpleHttpClientFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebBinderTest {

    /**
     * One hour after T0 in nanoseconds, inside the open epoch of the served record.
     */
    private static final long TIME_NS = (long) ((T0 + 3600) * 1e9);
    private static final ChannelPath HHZ = new ChannelPath("NN", "STA1", "00", "HHZ");
    /**
     * A path the server does not hold, used for created channels.
     */
    private static final ChannelPath MISSING = new ChannelPath("NN", "NEW", "HHZ");

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final ChannelRecord m_record = BinderCsvMarshallerTest.record("00", "HHZ", null,
            new InstrumentRecord(NmxInstrumentId.get("ModelA", 101), "box"));
    private BinderServer m_server;
    private File m_cacheFile;

    @Before
    public void startServer() throws Exception {
        // Runs before each test and again mid-test to restart a stopped server; port 0 picks a
        // free port, and the cache file lives in the temporary folder.
        m_server = new BinderServer(0, new File(getClass().getResource("/channels.json").toURI()), "KEY");
        m_cacheFile = new File(m_folder.getRoot(), "cache.csv");
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    /**
     * The binder's timer is stopped, so status checks come only from update().
     */
    private WebBinder binder(int port, String apiKey) throws Exception {
        WebBinder binder = new WebBinder(null, new SimpleHttpClientFactory("127.0.0.1", port),
                m_cacheFile.getPath(), apiKey, 3600000L);
        binder.m_cacheUpdateChecker.waitForStopped();
        return binder;
    }

    private List<ChannelRecord> cachedRecords() throws IOException {
        try (Reader reader = new FileReader(m_cacheFile)) {
            return new BinderCsvMarshaller(null).readRecords(reader);
        }
    }

    @Test
    public void findsChannelsInstrumentsAndStationsOnTheServer() throws Exception {
        WebBinder binder = binder(m_server.getPort(), "KEY");

        assertEquals(m_record, binder.findChannel(HHZ, TIME_NS));
        assertEquals(m_record, binder.findChannel(m_record.getBandId(), TIME_NS));
        assertEquals(m_record.getInstrument(),
                binder.findInstrument(NmxInstrumentId.get("ModelA", 101), TIME_NS).getInstrument());
        assertEquals(Collections.singleton(m_record.getStation()),
                binder.findStations(new Position(45.1, -75.0), 50.0, TIME_NS));
        // One hour before T0 is before the record's start, so nothing is found.
        assertNull(binder.findChannel(HHZ, (long) ((T0 - 3600) * 1e9)));
        assertTrue(binder.isConnected());
        assertTrue(binder.isComplete());

        String server = "http://127.0.0.1:" + m_server.getPort() + "/";
        // Both URLs are formed from the server root: the unknown list is stations/incomplete/ and
        // the response path is resolved against the root.
        assertEquals(new URL(server + "stations/incomplete/"), binder.getBinderUnknown());
        assertEquals(new URL(server + "resp/a.resp"),
                binder.getResponsible(binder.findChannel(HHZ, TIME_NS)).getResponseUrl());
    }

    @Test
    public void createdChannelsAreIncompleteUntilFilledIn() throws Exception {
        WebBinder binder = binder(m_server.getPort(), "KEY");
        // An instrument that channels.json does not hold.
        BandId missingBand = BandId.get(NmxInstrumentId.get("ModelC", 9), BandId.getTimeSeriesBandName(2));

        binder.createChannel(MISSING, TIME_NS);
        binder.createChannel(new Position(50.0, -100.0), 10.0, missingBand, TIME_NS);
        binder.update();

        assertFalse(binder.isComplete());
        assertNull(binder.findChannel(MISSING, TIME_NS));
        assertNull(binder.findChannel(missingBand, TIME_NS));
        // findOrCreateChannel also gives null while the created channel is still incomplete.
        assertNull(binder.findOrCreateChannel(new Position(50.0, -100.0), 10.0, missingBand, TIME_NS));
    }

    @Test
    public void cacheFileServesRecordsUntilTheServerReportsANewerChange() throws Exception {
        WebBinder first = binder(m_server.getPort(), "KEY");
        // The first lookup from the server also writes the record into the cache file.
        first.findChannel(HHZ, TIME_NS);
        assertTrue(cachedRecords().contains(m_record));

        WebBinder second = binder(m_server.getPort(), "KEY");
        // The second binder loads the cache; once the server is stopped it still answers from that
        // file.
        second.update();
        m_server.stop();
        assertEquals(m_record, second.findChannel(HHZ, TIME_NS));

        startServer();
        WebBinder third = binder(m_server.getPort(), "KEY");
        third.update();
        assertEquals(m_record, third.findChannel(HHZ, TIME_NS));
        Thread.sleep(10); // the server's change must come in a later millisecond than its loading
        // Creating a channel changes the server, so the next update sees a newer change and
        // empties the cache file.
        third.createChannel(MISSING, TIME_NS);
        third.update();
        assertEquals(Collections.emptyList(), cachedRecords());

        third.findChannel(HHZ, TIME_NS);
        // A lookup followed by gotAthenaStatus with zero arguments leaves the cache file empty.
        third.gotAthenaStatus(0L, 0);
        assertEquals(Collections.emptyList(), cachedRecords());
    }

    @Test
    public void wrongApiKeyOrDownServerFailsThenBacksOff() throws Exception {
        WebBinder wrongKey = binder(m_server.getPort(), "OTHER");
        try {
            wrongKey.findChannel(HHZ, TIME_NS);
            fail("the server refuses another key");
        } catch (IOException expected) {
            // The refusal is reported as an IOException whose message carries the HTTP status 401.
            assertTrue(expected.getMessage(), expected.getMessage().contains("(401)"));
        }
        assertFalse(wrongKey.isConnected());

        m_server.stop();
        WebBinder down = binder(m_server.getPort(), "KEY");
        int failures = 0;
        // Lookups on the down server throw between 4 and 5 times before one returns null without
        // throwing; the assert inside the catch bounds the loop at 5 failures.
        while (true) {
            try {
                assertNull(down.findChannel(HHZ, TIME_NS));
                break;
            } catch (IOException e) {
                failures++;
                assertTrue(failures <= 5);
            }
        }
        assertTrue(failures >= 4);
        assertFalse(down.isConnected());
        // A band lookup during the back-off also gives null instead of throwing.
        assertNull(down.findChannel(m_record.getBandId(), TIME_NS));
    }

    @Test
    public void badRepliesFailTheLookup() throws Exception {
        // A body that is not JSON, an array whose station is empty, and an object with an
        // unparseable start time.
        String[] replies = {"not json", "[{\"station\": {}}]", "{\"valid_begin_at\": \"yesterday\"}"};
        for (String reply : replies) {
            // Each reply gets its own server on a free loopback port; the binder is built with a
            // null key.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                // The body's exact byte length is sent as the content length before the body is
                // written.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            try {
                binder(server.getAddress().getPort(), null).findChannel(HHZ, TIME_NS);
                fail("a bad reply fails: " + reply);
            } catch (IOException expected) {
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void requestsThatThrowEndTheirClients() throws Exception {
        m_server.stop();
        SimpleHttpClientFactory factory = new SimpleHttpClientFactory("127.0.0.1", m_server.getPort());
        List<String> calls = new ArrayList<>();
        // Each client the service asks for is wrapped in a dynamic proxy that records every method
        // name before delegating.
        JsonHttpService service = new JsonHttpService(url -> {
            GenericHttpClient client = factory.create(url);
            return (GenericHttpClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {GenericHttpClient.class}, (proxy, method, args) -> {
                        calls.add(method.getName());
                        try {
                            return method.invoke(client, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective wrapper so the client's own exception, such
                            // as the IOException from the stopped server, reaches the service.
                            throw e.getCause();
                        }
                    });
        }, "KEY", binder(m_server.getPort(), "KEY"));
        try {
            service.doGet("/channels.json", new QueryString());
            fail("the server is down");
        } catch (IOException expected) {
            // Even though the request threw, the last call made on the client was end, for GET
            // here and for POST below.
            assertEquals("end", calls.get(calls.size() - 1));
        }
        calls.clear();
        try {
            service.doPost("/channels.json", new QueryString());
            fail("the server is down");
        } catch (IOException expected) {
            assertEquals("end", calls.get(calls.size() - 1));
        }
    }
}
