// Stand-in for the binder web server that WebBinder talks to, which can't be had here. It loads a
// JSON array of channel objects, binds to the loopback address and answers from that data, adding
// the channels it is asked to create. Start: BinderServer PORT DATA.json [API_KEY]
package ca.syberia.standin;

import ca.syberia.geographic.Position;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.web.QueryString;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class BinderServer {

    private static final DateFormatter DATES = DateFormats.getISO8601StrictWithMillis();

    private final JSONArray m_channels;
    private final String m_apiKey;
    private final HttpServer m_server;
    private long m_lastChangeMillis;

    /**
     * @param port 0 for any free port
     * @param apiKey null to answer every request
     */
    public BinderServer(int port, File dataFile, String apiKey) throws IOException {
        m_channels = new JSONArray(Files.readString(dataFile.toPath()));
        m_apiKey = apiKey;
        m_lastChangeMillis = System.currentTimeMillis();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: BinderServer PORT DATA.json [API_KEY]");
            System.exit(2);
        }
        BinderServer server = new BinderServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : null);
        System.out.println("Binder server stand-in at http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String query = method.equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        String fullQuery = "?" + query;
        Function<String, String> params = key -> QueryString.getQueryValue(fullQuery, key);
        int status = 200;
        Object reply;
        try {
            if (m_apiKey != null && !m_apiKey.equals(params.apply("apiKey"))) {
                status = 401;
                reply = new JSONObject().put("error", "bad API key");
            } else {
                switch (method + " " + exchange.getRequestURI().getPath()) {
                    case "GET /channels.json":
                        reply = findChannels(params);
                        break;
                    case "POST /channels.json":
                        reply = findOrCreateChannel(params);
                        break;
                    case "GET /stations.json":
                        reply = findStations(params);
                        break;
                    case "GET /stations/newest.json":
                        reply = new JSONObject().put("most_recent_date", DATES.format(m_lastChangeMillis / 1e3));
                        break;
                    case "GET /stations/count_incomplete.json":
                        reply = new JSONObject().put("incomplete_count", countIncomplete());
                        break;
                    default:
                        status = 404;
                        reply = new JSONObject().put("error", "not found");
                }
            }
        } catch (ParseException | RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONArray findChannels(Function<String, String> params) throws ParseException {
        JSONArray found = new JSONArray();
        double date = DATES.parseToSeconds(params.apply("date"));
        for (int i = 0; i < m_channels.length(); i++) {
            JSONObject channel = m_channels.getJSONObject(i);
            boolean matches = params.apply("channelPath") != null
                    ? params.apply("channelPath").equals(getPath(channel))
                    : isInstrument(channel, params.apply("modelName"), params.apply("serialNumber"))
                            && (params.apply("channelIndex") == null || isIndex(channel, params.apply("channelIndex")));
            if (matches && isValidAt(channel, date)) {
                found.put(channel);
            }
        }
        return found;
    }

    /**
     * The matching channel, or a new one made from what the request gives, with null for the rest.
     */
    private JSONObject findOrCreateChannel(Function<String, String> params) throws ParseException {
        String path = params.apply("channelPath[path]");
        String prefix = path != null ? "channelPath" : "gixt";
        String date = params.apply(prefix + "[date]");
        double seconds = DATES.parseToSeconds(date);
        String model = params.apply("gixt[modelName]");
        String serial = params.apply("gixt[serialNumber]");
        String index = params.apply("gixt[channelIndex]");
        Position position = path != null ? null : new Position(Double.parseDouble(params.apply("gixt[latitude]")),
                Double.parseDouble(params.apply("gixt[longitude]")));
        for (int i = 0; i < m_channels.length(); i++) {
            JSONObject channel = m_channels.getJSONObject(i);
            boolean matches = path != null ? path.equals(getPath(channel))
                    : isInstrument(channel, model, serial) && isIndex(channel, index)
                            && isNear(channel, position, Double.parseDouble(params.apply("gixt[range]")));
            if (matches && isValidAt(channel, seconds)) {
                return channel;
            }
        }
        String[] codes = path != null ? path.split("\\.", -1) : new String[4];
        JSONObject station = new JSONObject()
                .put("network", new JSONObject().put("network_code", orNull(codes[0])).put("name", JSONObject.NULL))
                .put("station_code", orNull(codes[1])).put("name", JSONObject.NULL)
                .put("latitude", position == null ? JSONObject.NULL : position.getLatitudeDegrees())
                .put("longitude", position == null ? JSONObject.NULL : position.getLongitudeDegrees())
                .put("elevation", JSONObject.NULL);
        JSONObject channel = new JSONObject().put("station", station)
                .put("location_code", orNull(codes[2])).put("channel_code", orNull(codes[3]))
                .put("channel_index", index == null ? JSONObject.NULL : Integer.valueOf(index))
                .put("azimuth", JSONObject.NULL).put("dip", JSONObject.NULL).put("sample_rate", JSONObject.NULL)
                .put("sensor_type", JSONObject.NULL).put("response_path", JSONObject.NULL)
                .put("valid_begin_at", date).put("valid_end_at", JSONObject.NULL)
                .put("instrument", new JSONObject().put("name", JSONObject.NULL).put("model_name", orNull(model))
                        .put("serial_number", orNull(serial)));
        m_channels.put(channel);
        m_lastChangeMillis = System.currentTimeMillis();
        return channel;
    }

    private JSONArray findStations(Function<String, String> params) throws ParseException {
        Map<String, JSONObject> stations = new LinkedHashMap<>();
        double date = DATES.parseToSeconds(params.apply("date"));
        Position position = new Position(Double.parseDouble(params.apply("latitude")),
                Double.parseDouble(params.apply("longitude")));
        for (int i = 0; i < m_channels.length(); i++) {
            JSONObject channel = m_channels.getJSONObject(i);
            if (isValidAt(channel, date) && isNear(channel, position, Double.parseDouble(params.apply("range")))) {
                JSONObject station = channel.getJSONObject("station");
                stations.put(station.toString(), station);
            }
        }
        return new JSONArray(stations.values());
    }

    /**
     * A channel without station codes, coordinates or channel codes is incomplete.
     */
    private int countIncomplete() {
        int count = 0;
        for (int i = 0; i < m_channels.length(); i++) {
            JSONObject channel = m_channels.getJSONObject(i);
            JSONObject station = channel.getJSONObject("station");
            if (station.getJSONObject("network").isNull("network_code") || station.isNull("station_code")
                    || station.isNull("latitude") || station.isNull("longitude")
                    || channel.isNull("location_code") || channel.isNull("channel_code")) {
                count++;
            }
        }
        return count;
    }

    private static String getPath(JSONObject channel) {
        JSONObject station = channel.getJSONObject("station");
        return station.getJSONObject("network").optString("network_code", null) + "."
                + station.optString("station_code", null) + "." + channel.optString("location_code", "") + "."
                + channel.optString("channel_code", null);
    }

    private static boolean isValidAt(JSONObject channel, double seconds) throws ParseException {
        return DATES.parseToSeconds(channel.getString("valid_begin_at")) <= seconds
                && (channel.isNull("valid_end_at") || seconds < DATES.parseToSeconds(channel.getString("valid_end_at")));
    }

    private static boolean isInstrument(JSONObject channel, String model, String serial) {
        JSONObject instrument = channel.optJSONObject("instrument");
        return instrument != null && model != null && model.equals(instrument.optString("model_name", null))
                && serial != null && serial.equals(instrument.optString("serial_number", null));
    }

    private static boolean isIndex(JSONObject channel, String index) {
        return index != null && !channel.isNull("channel_index")
                && channel.getInt("channel_index") == Integer.parseInt(index);
    }

    private static boolean isNear(JSONObject channel, Position position, double rangeKm) {
        JSONObject station = channel.getJSONObject("station");
        return !station.isNull("latitude") && !station.isNull("longitude") && position.isNear(
                new Position(station.getDouble("latitude"), station.getDouble("longitude")), rangeKm);
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
