/*
 * Looks up channel and station records by talking to a remote binder over HTTP with JSON, and
 * keeps found records in a local file cache. The AbstractBinder lookup hooks turn each query into
 * a flat GET query string or a nested POST query string. They send it through JsonHttpService and
 * parse the JSON reply into ChannelRecord or StationRecord objects. HTTP failures reported back
 * through the listener callbacks create or extend a backoff timer; while that timer says to wait,
 * channel lookups return null as if the cache had missed, and any success discards it. Status
 * reports passed to gotAthenaStatus clear the cache when the remote reports a newer update time or
 * fewer incomplete channels.
 */
package ca.syberia.binder.web;

import ca.syberia.binder.api.Binder;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.AbstractBinder;
import ca.syberia.binder.core.BinderCacheQuery;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.core.IncompleteChannelPathException;
import ca.syberia.binder.core.cache.Cache;
import ca.syberia.binder.file.FileCache;
import ca.syberia.binder.response.ChannelRecordResponsible;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.response.Responsible;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.GenericHttpClientFactory;
import ca.syberia.web.QueryString;
import ca.syberia.web.json.JsonArray;
import ca.syberia.web.json.JsonObject;
import ca.syberia.web.json.JsonTokener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A binder that is able to communicate with an Athena binder via HTTP.
 * <p>
 * A note about JSON. This binder uses {@link DateFormats#getISO8601StrictWithMillis()} for all JSON date strings.
 */
public class WebBinder extends AbstractBinder implements JsonHttpService.HttpListener, Binder {

    public static final String QUERY_API_KEY = "apiKey";
    
    /**
     * Query-term names: GET lookups use them as flat terms, and POST lookups use them as inner
     * names grouped under QUERY_CHANNEL_PATH or QUERY_GIXT.
     */
    private static final String QUERY_CHANNEL_INDEX = "channelIndex";
    private static final String QUERY_DATE = "date";
    private static final String QUERY_SERIAL_NUMBER = "serialNumber";
    private static final String QUERY_MODEL_NAME = "modelName";
    private static final String QUERY_RANGE = "range";
    private static final String QUERY_LONGITUDE = "longitude";
    private static final String QUERY_LATITUDE = "latitude";
    private static final String QUERY_CHANNEL_PATH = "channelPath";
    private static final String QUERY_PATH = "path";
    private static final String QUERY_GIXT = "gixt";
    /**
     * Paths are appended to m_source as plain strings; the two JSON paths begin with a slash and
     * the incomplete-records path does not.
     */
    private static final String PATH_CHANNELS = "/channels.json";
    private static final String PATH_STATIONS = "/stations.json";
    private static final String PATH_INCOMPLETE_RECORDS = "stations/incomplete/";

    /**
     * Keys read from the JSON replies: station keys come from the nested station object, network
     * keys from the object nested inside it, and instrument keys from the nested instrument
     * object.
     */
    private static final String JSON_INSTRUMENT = "instrument";
    private static final String JSON_STATION = "station";
    private static final String JSON_STATION_CODE = "station_code";
    private static final String JSON_CHANNEL_CODE = "channel_code";
    private static final String JSON_VALID_END_AT = "valid_end_at";
    private static final String JSON_VALID_BEGIN_AT = "valid_begin_at";
    private static final String JSON_ELEVATION = "elevation";
    private static final String JSON_LONGITUDE = "longitude";
    private static final String JSON_LATITUDE = "latitude";
    private static final String JSON_DIP = "dip";
    private static final String JSON_AZIMUTH = "azimuth";
    private static final String JSON_NAME = "name";
    private static final String JSON_NETWORK_CODE = "network_code";
    private static final String JSON_NETWORK = "network";
    private static final String JSON_LOCATION_CODE = "location_code";
    private static final String JSON_SAMPLE_RATE = "sample_rate";
    private static final String JSON_SENSOR_NAME = "sensor_type";
    private static final String JSON_MODEL_NAME = "model_name";
    private static final String JSON_SERIAL_NUMBER = "serial_number";
    private static final String JSON_RESPONSE_PATH = "response_path";
    private static final String JSON_CHANNEL_INDEX = "channel_index";
    /**
     * Passed unchanged to the BackoffTimer created on the first HTTP failure; how the wait grows
     * between these bounds is decided by that class.
     */
    private static final long INITIAL_BACKOFF_PERIOD_MS = Time.secondsToMillis(10);
    private static final long MAX_BACKOFF_PERIOD_MS = Time.minutesToMillis(5);
    
    private static final int FAILURES_BEFORE_BACKOFF = 3;
    /**
     * Package-visible timeout of seven seconds, converted to milliseconds and narrowed to int.
     */
    static final int HTTP_MAX_TIMEOUT_MS = (int)Time.secondsToMillis(7);
    
    /**
     * Last known remote update time; it starts as the cache file's modification time, so an
     * existing cache survives a restart unless the remote reports a later time, and it is reset to
     * 0 when the file is deleted.
     */
    private long m_lastUpdatedTime = 0;
    /**
     * Incomplete-channel count from the last status report; it starts at 0, so doIsComplete
     * returns true until a report says otherwise.
     */
    private int m_incompleteCount = 0;
    
    /**
     * Base URL built once in the constructor; it prefixes response and incomplete-record URLs and
     * is stamped onto every parsed ChannelRecord as its source.
     */
    private final URL m_source;
    final CacheUpdateChecker m_cacheUpdateChecker;
    private final Cache m_cache;

    /**
     * Null means no HTTP failure since the last success or status report; non-null means requests
     * are subject to backoff.
     */
    private BackoffTimer m_connectionBackoffTimer;
    private final JsonHttpService m_httpHelper;
    
    /**
     * Constructs a {@link WebBinder}.
     * 
     * @param errorReport an {@link ErrorReport}; cannot be {@code null}
     * @param factory a {@link GenericHttpClientFactory}, which is
     * used to create an internal {@link GenericHttpClient} for the communication with the Athena binder
     * @param cacheFileName a local file to store the cache
     * @param apiKey the API key required by the Athena binder
     * @throws IOException if the {@link FileCache} could not be opened
     */
    public WebBinder(ErrorReport errorReport, GenericHttpClientFactory factory, 
            String cacheFileName, String apiKey) throws IOException {
        // Delegates with the inherited DEFAULT_CACHE_CHECK_INTERVAL as the status-check interval.
        this(errorReport, factory, cacheFileName, apiKey, DEFAULT_CACHE_CHECK_INTERVAL);
    }
    
    /**
     * Constructs a {@link WebBinder}.
     * 
     * @param errorReport an {@link ErrorReport}; cannot be {@code null}
     * @param factory a {@link GenericHttpClientFactory}, which is
     * used to create an internal {@link GenericHttpClient} for the communication with the Athena binder
     * @param cacheFileName a local file to store the cache
     * @param apiKey the API key required by the Athena binder
     * @param cacheCheckIntervalMillis the interval to check the updated time of the Athena binder, in milliseconds
     * @throws IOException if the {@link FileCache} could not be opened
     */
    public WebBinder(
            ErrorReport errorReport, 
            GenericHttpClientFactory factory, 
            String cacheFileName, 
            String apiKey,
            long cacheCheckIntervalMillis) throws IOException {
        super(errorReport);
        // Order matters: the HTTP helper must exist before the update checker, which receives it,
        // and before makeSource, which uses it to build m_source; passing this registers the
        // binder as its listener.
        m_httpHelper = new JsonHttpService(factory, apiKey, this);
        m_cacheUpdateChecker = new CacheUpdateChecker(this, cacheCheckIntervalMillis, m_httpHelper);
        m_source = makeSource();
        
        // The first attempt keeps an existing cache file. If opening fails for any reason, the
        // second attempt deletes the file first so a fresh cache is created, and an IOException
        // from that attempt leaves the constructor.
        Cache cache = null;
        try {
            cache = makeChannelRecordCache(cacheFileName, false);
        } catch (Exception e) {
            cache = makeChannelRecordCache(cacheFileName, true);
        }
        m_cache = cache;
    }
    
    @Override
    public Responsible getResponsible(ChannelRecord channelRecord)
            throws MalformedURLException {
        // Appends the record's response path to the base URL string, then takes the URL from the
        // helper's raw GET client with an empty query so it is built the same way as other
        // requests.
        URL responseUrl = m_httpHelper.getRawGetClient(m_source + channelRecord.getResponsePath(), new QueryString()).getUrl();
        return new ChannelRecordResponsible(responseUrl, channelRecord);
    }

    /**
     * Records the file's modification time so the next status report clears the cache only if the
     * remote is newer. With doDeleteFirst, the file is deleted and the time reset to 0, so any
     * positive reported time clears the new cache. A missing file leaves m_lastUpdatedTime
     * unchanged.
     */
    private Cache makeChannelRecordCache(String cacheFileName, boolean doDeleteFirst) throws IOException {
        File cacheFile = new File(cacheFileName);
        if (cacheFile.exists()) {
            m_lastUpdatedTime = cacheFile.lastModified();
            if (doDeleteFirst) {
                cacheFile.delete();
                m_lastUpdatedTime = 0;
            }
        }
        return new FileCache(cacheFileName, null);
    }

    @Override
    protected Cache cache() {
        return m_cache;
    }

    /**
     * @return the URL of the incomplete records on the Athena binder, or {@code null} if it could not be built
     */
    @Override
    public URL getBinderUnknown() {
        // A malformed URL is logged and turns into a null result instead of an exception.
        URL out;
        try {
            out = new URL(m_source + PATH_INCOMPLETE_RECORDS);
        } catch (MalformedURLException e) {
            Log.error(this, 1, "Error while encoding the binder incomplete URL.", e);
            out = null;
        }
        return out;
    }

    /**
     * Called once from the constructor; a malformed base URL is reported, then rethrown as
     * AssertionError so construction fails.
     */
    private URL makeSource() {
        try {
            return m_httpHelper.getRawGetClient("/", new QueryString()).getUrl();
        } catch (MalformedURLException e) {
            getErrorReport().report(e);
            throw new AssertionError(e); // can't work without source!
        }
    }

    /**
     * Connected means no backoff timer exists, so a single failure reports disconnected until a
     * success or status report arrives.
     */
    @Override
    public synchronized boolean isConnected() {
        return !isHttpWaiting();
    }

    @Override
    public void close() {
        super.close();
        // The update checker is stopped after the superclass has closed.
        m_cacheUpdateChecker.stop();
    }

    /**
     * Uses the count from the last status report, not a request of its own.
     */
    @Override
    protected boolean doIsComplete() throws IOException {
        return m_incompleteCount == 0;
    }

    @Override
    protected ChannelRecord doFindChannel(BinderCacheQuery query) throws IOException, IncompleteChannelPathException {
        return doFindChannel(createGetQueryString(query));
    }
    
    /**
     * The date term is always added. SCNL adds the channel path, and GIXT adds model, serial and
     * channel index, so an SCNL query carries two terms and a GIXT query four. Any other query
     * type throws UnsupportedOperationException.
     */
    private QueryString createGetQueryString(BinderCacheQuery query) {
        QueryString getQuery = new QueryString();
        getQuery.addTerm(QUERY_DATE, getJsonDateFormat().format(query.getTime()));
        
        switch (query.getType()) {
        case SCNL:
            getQuery.addTerm(QUERY_CHANNEL_PATH, query.getChannelPath().getPath());
            break;
        case GIXT:
            getQuery.addTerm(QUERY_MODEL_NAME, query.getInstrumentId().getModelString());
            getQuery.addTerm(QUERY_SERIAL_NUMBER, query.getInstrumentId().getSerial());
            getQuery.addTerm(QUERY_CHANNEL_INDEX, query.getChannelIndex());
            break;
        default:
            throw new UnsupportedOperationException();
        }
        
        return getQuery;
    }

    @Override
    protected ChannelRecord doFindOrCreateChannel(BinderCacheQuery query) throws IOException, IncompleteChannelPathException {
    	
        NestedQueryString postQuery = createPostQueryString(query);
        
        try {
            // A backoff refusal falls through to null like a cache miss, while an IOException from
            // the request propagates to the caller.
            JsonTokener binderResponse = doPost(PATH_CHANNELS, postQuery);
            if (Log.isDebug()) Log.debug(this, 443, "Posted to web binder to create channel. Got response: " + binderResponse.toString());
            return parseChannelInfo(binderResponse);
        } catch (HttpBackoffException e) {
            // ignore -- this is like a cache miss
        }
        
        return null;
    }

    /**
     * Unlike the GET form, the GIXT POST also carries latitude, longitude and range, and each term
     * is grouped under an outer name. Any other query type throws UnsupportedOperationException.
     */
    private NestedQueryString createPostQueryString(BinderCacheQuery query) {
        NestedQueryString postQuery = new NestedQueryString();
        
        switch (query.getType()) {
        case SCNL:
            postQuery.addTerm(QUERY_CHANNEL_PATH, QUERY_PATH, query.getChannelPath().getPath());
            postQuery.addTerm(QUERY_CHANNEL_PATH, QUERY_DATE, getJsonDateFormat().format(query.getTime()));
            break;
        case GIXT:
            postQuery.addTerm(QUERY_GIXT, QUERY_LATITUDE, query.getPosition().getLatitudeDegrees());
            postQuery.addTerm(QUERY_GIXT, QUERY_LONGITUDE, query.getPosition().getLongitudeDegrees());
            postQuery.addTerm(QUERY_GIXT, QUERY_RANGE, query.getRange());
            postQuery.addTerm(QUERY_GIXT, QUERY_CHANNEL_INDEX, query.getChannelIndex());
            postQuery.addTerm(QUERY_GIXT, QUERY_MODEL_NAME, query.getInstrumentId().getModelString());
            postQuery.addTerm(QUERY_GIXT, QUERY_SERIAL_NUMBER, query.getInstrumentId().getSerial());
            postQuery.addTerm(QUERY_GIXT, QUERY_DATE, getJsonDateFormat().format(query.getTime()));
            break;
        default:
            throw new UnsupportedOperationException();
        }
        
        return postQuery;
    }
    
	@Override
    protected ChannelRecord doFindInstrument(InstrumentId instrumentId, Double date) throws IOException, IncompleteChannelPathException {
        // Instrument lookup sends model, serial and date but no channel index, and is answered by
        // the same channels endpoint as other GET lookups.
        QueryString query = new QueryString();
        query.addTerm(QUERY_MODEL_NAME, instrumentId.getModelString());
        query.addTerm(QUERY_SERIAL_NUMBER, instrumentId.getSerial());
        query.addTerm(QUERY_DATE, getJsonDateFormat().format(date));
        return doFindChannel(query);
    }
    
    /**
     * Shared GET lookup: a backoff refusal yields null as a cache miss, while an IOException or
     * IncompleteChannelPathException propagates; an empty reply array also yields null.
     */
    private ChannelRecord doFindChannel(QueryString query) throws IOException, IncompleteChannelPathException {
        ChannelRecord channel = null;
        try {
			channel = parseChannelInfo(doGet(PATH_CHANNELS, query));
		} catch (HttpBackoffException e) {
			// ignore -- this is like a cache miss
		}
        return channel;
    }

    /**
     * The backoff check runs before any network call, so a refused lookup costs no request.
     */
    private JsonTokener doGet(String path, QueryString query) throws IOException, HttpBackoffException {
        checkBackoff();
        return m_httpHelper.doGet(path, query);
    }
    
    private JsonTokener doPost(String path, QueryString query) throws IOException, HttpBackoffException {
        checkBackoff();
        return m_httpHelper.doPost(path, query);
    }
    
    /**
     * Throws only when a timer exists and it says to wait; when a timer exists but allows a
     * request, the request goes ahead and its outcome either clears the timer or extends it.
     */
    private void checkBackoff() throws HttpBackoffException {
        if (isHttpWaiting() && m_connectionBackoffTimer.shouldWait()) {
            throw new HttpBackoffException();
        }
    }
    
    private boolean isHttpWaiting() {
        return m_connectionBackoffTimer != null;
    }

    /**
     * The first failure creates the timer; each later failure before a success calls backoff on
     * the existing timer.
     */
    @Override
    public synchronized void onHttpFailure(IOException e) {
        Log.error(this, 3, "Binder HTTP Failure", e);
        if (!isHttpWaiting()) {
            m_connectionBackoffTimer = new BackoffTimer(FAILURES_BEFORE_BACKOFF, INITIAL_BACKOFF_PERIOD_MS, MAX_BACKOFF_PERIOD_MS);
        } else {
            m_connectionBackoffTimer.backoff();
        }
    }

    @Override
    public synchronized void onHttpSuccess() {
        // Dropping the timer lets the next checkBackoff pass and makes isConnected return true.
        m_connectionBackoffTimer = null;
    }
    
    /**
     * Called in this class only from doFindStations, with a null instrument id, so the model and
     * serial terms are left out there.
     */
    private QueryString buildQuery(double latitude, double longitude, double range, InstrumentId instrumentId, Double date) {
        QueryString query = new QueryString();
        query.addTerm(QUERY_LATITUDE, latitude);
        query.addTerm(QUERY_LONGITUDE, longitude);
        query.addTerm(QUERY_RANGE, range);
        if (instrumentId != null) {
        	query.addTerm(QUERY_MODEL_NAME, instrumentId.getModelString());
        	query.addTerm(QUERY_SERIAL_NUMBER, instrumentId.getSerial());
        }
        query.addTerm(QUERY_DATE, getJsonDateFormat().format(date));
        return query;
    }
    
    /**
     * @return date format for JSON files; a strict version of ISO 8601 is used
     */
    protected static DateFormatter getJsonDateFormat() {
        return DateFormats.getISO8601StrictWithMillis();
    }

    /**
     * Network code and station code must be non-null, and parseEarthLocation requires latitude and
     * longitude. Otherwise IncompleteStationPathException is thrown, and callers either skip the
     * station or turn it into a channel-level incomplete exception.
     */
    private static StationRecord parseStation(JsonObject json) throws IncompleteStationPathException {
        JsonObject jsonNetwork = json.getJsonObject(JSON_NETWORK);
        if (jsonNetwork.isNull(JSON_NETWORK_CODE) || json.isNull(JSON_STATION_CODE)) {
            throw new IncompleteStationPathException();
        }
        
        String networkCode = jsonNetwork.getString(JSON_NETWORK_CODE);
        String stationCode = json.getString(JSON_STATION_CODE);
        String stationName = json.getString(JSON_NAME);
        Position location = parseEarthLocation(json);
        String networkName = jsonNetwork.getString(JSON_NAME);
        
        StationPath stationNetwork = new StationPath(networkCode, stationCode);
        return new StationRecord(stationNetwork, location, networkName, stationName);
    }
    
    /**
     * Parses a JSON array of stations into a set of {@code StationRecord}s. Incomplete stations are skipped.
     * 
     * @return set of {@code StationRecord}s
     * @throws IOException
     *             if there is a problem parsing the information
     */
    private static Set<StationRecord> parseStationInfo(JsonTokener jsonTokener) throws IOException {
        // The set is presized to the array length. An empty array gives an empty set, and
        // incomplete stations are skipped without error.
        try {
            JsonArray jsonArray = new JsonArray(jsonTokener);
            Set<StationRecord> stationRecords = new HashSet<StationRecord>(jsonArray.length());
            
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JsonObject jsonStation = jsonArray.getJsonObject(i);
                    stationRecords.add(parseStation(jsonStation));
                } catch (IncompleteStationPathException e) {
                    // ignore the station
                }
            }
            return stationRecords;
        } catch (NullPointerException e) {
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } catch (NoSuchElementException e) {
            throw new IOException(e);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    private ChannelRecord parseChannelInfo(JsonTokener jsonTokener) throws IOException, IncompleteChannelPathException {
        try {
            // the response is either a single channel object or an array whose first element is used
            char firstChar = (char) jsonTokener.nextClean();
            jsonTokener.back();

            JsonObject jsonChannel;
            if (firstChar == '[') {
                JsonArray jsonArray = new JsonArray(jsonTokener);
                // An empty array is treated as not found and returns null, not an error.
                if (jsonArray.length() < 1) {
                    return null;
                }
                jsonChannel = jsonArray.getJsonObject(0);
            } else {
                jsonChannel = new JsonObject(jsonTokener);
            } 

            // The epoch is parsed first so both incomplete-path exceptions below can carry the
            // validity period.
            Epoch validEpoch = parseEpoch(jsonChannel);

            StationRecord stationRecord;
            try {
                stationRecord = parseStation(jsonChannel.getJsonObject(JSON_STATION));
            } catch (IncompleteStationPathException e) {
                // An incomplete station makes the whole channel incomplete, reported with the
                // channel's epoch.
                throw new IncompleteChannelPathException(validEpoch);
            }
            
            String network = stationRecord.getStationPath().getNetwork();
            String station = stationRecord.getStationPath().getStation();
            
            // Null location or channel codes also make the channel incomplete.
            if (jsonChannel.isNull(JSON_LOCATION_CODE) || jsonChannel.isNull(JSON_CHANNEL_CODE)) {
                throw new IncompleteChannelPathException(validEpoch);
            }
            
            String locationCode = jsonChannel.getString(JSON_LOCATION_CODE);
            String channelCode = jsonChannel.getString(JSON_CHANNEL_CODE);
            ChannelPath channelPath = new ChannelPath(network, station, locationCode, channelCode);
            
            
            // Numeric fields become null when their JSON value is null, which keeps a missing
            // value distinct from zero.
            Integer channelIndex = parseInteger(jsonChannel, JSON_CHANNEL_INDEX);
            Double azimuth = parseDouble(jsonChannel, JSON_AZIMUTH);
            Double dip = parseDouble(jsonChannel, JSON_DIP);
            InstrumentRecord instrument = parseInstrument(jsonChannel);
            String sensorName =jsonChannel.getString(JSON_SENSOR_NAME);
            Double sampleRate = parseDouble(jsonChannel, JSON_SAMPLE_RATE);
            String responsePath = jsonChannel.getString(JSON_RESPONSE_PATH);
            
            ChannelRecord.Builder builder = new ChannelRecord.Builder(stationRecord, channelPath, channelIndex, validEpoch);
            // The builder also receives m_source, so each record carries the base URL its response
            // path is relative to.
            builder
                    .setAzimuth(azimuth).setDip(dip).setInstrument(instrument).setSampleRate(sampleRate)
                    .setSensorName(sensorName).setResponsePath(responsePath).setSource(m_source);

            return builder.build();
            
        } catch (NullPointerException e) {
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } catch (NoSuchElementException e) {
            throw new IOException(e);
        } catch (ParseException e) {
            throw new IOException(e);
        }

    }

    private static Double parseDouble(JsonObject json, String name) {
        if (!json.isNull(name)) {
            return Double.valueOf(json.getDouble(name));
        }
        return null;
    }
    
    private static Integer parseInteger(JsonObject json, String name) {
        if (!json.isNull(name)) {
            return Integer.valueOf(json.getInt(name));
        }
        return null;
    }
    
    /**
     * Latitude and longitude are required; elevation defaults to 0 when its JSON value is null.
     */
    private static Position parseEarthLocation(JsonObject jsonStation) throws IncompleteStationPathException {
        if (jsonStation.isNull(JSON_LATITUDE) || jsonStation.isNull(JSON_LONGITUDE)) {
            throw new IncompleteStationPathException();
        }
        
        double latitude = jsonStation.getDouble(JSON_LATITUDE);
        double longitude = jsonStation.getDouble(JSON_LONGITUDE);
        double elevation = 0;
        if (!jsonStation.isNull(JSON_ELEVATION)) {
            elevation = jsonStation.getDouble(JSON_ELEVATION);
        }
        return new Position(latitude, longitude, elevation);
    }
    
    /**
     * The begin date is required. The end date stays null when its JSON value is null, and both
     * are parsed with the same strict ISO 8601 format used for requests.
     */
    private static Epoch parseEpoch(JsonObject json) throws ParseException {
        double validStartTime = getJsonDateFormat().parseToSeconds(json.getString(JSON_VALID_BEGIN_AT));
        Double validEndTime = null;
        if (!json.isNull(JSON_VALID_END_AT)) {
            validEndTime = getJsonDateFormat().parseToSeconds(json.getString(JSON_VALID_END_AT));
        }
        return new Epoch(validStartTime, validEndTime);
    }
    
	/**
	 * An absent instrument key yields null. A null serial or the literal string "null" maps to the
	 * UNKNOWN_INSTRUMENT serial; otherwise, for example, "1234" becomes 1234. A non-numeric serial
	 * throws NumberFormatException, an IllegalArgumentException, which parseChannelInfo wraps in
	 * IOException.
	 */
	private static InstrumentRecord parseInstrument(JsonObject jsonChannel) {
	    if (!jsonChannel.has(JSON_INSTRUMENT)) {
	        return null;
	    }
	    
	    JsonObject json = jsonChannel.getJsonObject(JSON_INSTRUMENT);
	    String name = json.getString(JSON_NAME);
        String modelName = json.getString(JSON_MODEL_NAME);
        String serialNumberString = json.getString(JSON_SERIAL_NUMBER);
        final int serialNum;
        if (serialNumberString == null || serialNumberString.equals("null")) {
            serialNum = TokenConstants.UNKNOWN_INSTRUMENT.getSerial();
        } else {
            serialNum = Integer.parseInt(serialNumberString);
        }
        return new InstrumentRecord(NmxInstrumentId.get(modelName, serialNum), name);
	}

	@Override
	protected Set<StationRecord> doFindStations(double latitude, double longitude, double range,
			Double date) throws IOException {
		// Builds the request directly through makeGetRequest rather than doGet, reads the whole
		// body as a string and parses it. The finally block ends the client even when parsing
		// fails, ignoring errors from ending it.
		GenericHttpClient httpClient = null;
		try {
			QueryString query = buildQuery(latitude, longitude, range, null, date);
			httpClient = m_httpHelper.makeGetRequest(PATH_STATIONS, query);
			
			JsonTokener jsonTokener = new JsonTokener(httpClient.getResponseBodyAsString());
			
			return parseStationInfo(jsonTokener);
		} finally {
            try {
                if (httpClient != null) {
                    httpClient.end();
                }
            } catch (IOException e) {
                // ignore
            }
        }
	}
    
    /**
     * Tells us the cache status. The cache is cleared when the binder was updated after the last known update
     * time or when the number of incomplete channels went down.
     * 
     * @param updatedTime
     *            The time the binder was last updated.
     * @param incompleteCount
     *            The number of incomplete channels in the binder
     */
    synchronized void gotAthenaStatus(long updatedTime, int incompleteCount) {
        // A status report counts as a successful HTTP exchange, so it also discards any backoff
        // timer.
        onHttpSuccess();
        // For example, a stored time of 1000 and a reported 2000 clears the cache and stores 2000.
        // A count falling from 5 to 3 clears the cache even with an unchanged time, while a count
        // rising from 3 to 5 keeps it. The time advances only when the cache is cleared, but the
        // count is always stored.
        if (m_lastUpdatedTime < updatedTime || m_incompleteCount > incompleteCount) {
            m_cache.clear();
            m_lastUpdatedTime = updatedTime;
        }
        m_incompleteCount = incompleteCount;
    }

    /**
     * Asks the update checker to run a status check now instead of waiting for its interval.
     */
    protected void forceCacheCheck() {
        m_cacheUpdateChecker.checkCache();
    }
    
    /**
     * Thrown by checkBackoff and caught inside this class, where it becomes a null result.
     */
    static class HttpBackoffException extends Exception {
    }
    
    /**
     * Marks a station missing its network code, station code, latitude or longitude.
     */
    protected static class IncompleteStationPathException extends Exception {
    }
    
    enum HttpMethod {
        GET, POST
    }
}
