package ca.syberia.binder.web;

import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.GenericHttpClientFactory;
import ca.syberia.web.QueryString;
import ca.syberia.web.json.JsonTokener;

import java.io.IOException;
import java.net.MalformedURLException;

import net.jcip.annotations.ThreadSafe;

/**
 * Perform HTTP GET and POST methods using the
 * GenericHttpClient interface, check for HTTP errors
 * and parse the responses to JSON.
 */
@ThreadSafe
public class JsonHttpService {
    private final GenericHttpClientFactory m_httpClientFactory;
    private final String m_apiKey;
    private final HttpListener m_listener;

    public interface HttpListener {
        void onHttpSuccess();

        void onHttpFailure(IOException httpFailedException);
    }

    public JsonHttpService(
            GenericHttpClientFactory httpClientFactory,
            String apiKey,
            HttpListener listener) {
        m_httpClientFactory = httpClientFactory;
        m_apiKey = apiKey;
        m_listener = listener;
    }

    public JsonTokener doGet(String url, QueryString queryString)
            throws IOException {
        return doHttp(WebBinder.HttpMethod.GET, url, queryString);
    }

    public JsonTokener doPost(String url, QueryString queryString)
            throws IOException {
        return doHttp(WebBinder.HttpMethod.POST, url, queryString);
    }

    private JsonTokener doHttp(
            WebBinder.HttpMethod method,
            String url,
            QueryString queryString)
            throws IOException {

        // httpClient stays null if the request method throws. Then the request method has ended
        // its client, and the finally block has nothing to end.
        GenericHttpClient httpClient = null;
        final JsonTokener response;
        try {
            switch (method) {
                case GET:
                    httpClient = makeGetRequest(url, queryString);
                    break;

                case POST:
                    httpClient = makePostRequest(url, queryString);
                    break;

                default:

                    break;
            }
            // A non-OK status throws inside the request methods, so success is reported only after
            // an OK status.
            m_listener.onHttpSuccess();

            String responseStr = httpClient.getResponseBodyAsString();
            Log.debug(this, 2, "Response body: " + '\'' + responseStr + '\'');
            response = new JsonTokener(responseStr);
        } catch (IOException e) {
            m_listener.onHttpFailure(e);
            throw e;
        } finally {
            // The client is always ended once a request was made. Errors from ending it are
            // ignored.
            try {
                if (httpClient != null) {
                    httpClient.end();
                }
            } catch (IOException e) {
                // ignored, the request has already been handled
            }
        }
        return response;
    }

    public GenericHttpClient getRawGetClient(String url, QueryString queryString)
            throws MalformedURLException {
        // The key is added only to realQueryString. The debug line logs the caller's queryString,
        // so the key stays out of the log.
        final QueryString realQueryString = new QueryString(queryString);
        if (m_apiKey != null) {
            realQueryString.addTerm(WebBinder.QUERY_API_KEY, m_apiKey);
        }

        if (Log.isDebug()) {
            // log without the API key
            Log.debug(this, 1, "HTTP GET " + url + queryString);
        }
        return m_httpClientFactory.create(url + realQueryString);
    }

    public GenericHttpClient makeGetRequest(String url, QueryString queryString)
            throws IOException {

        final GenericHttpClient httpClient = getRawGetClient(url, queryString);

        httpClient.setSocketTimeout(WebBinder.HTTP_MAX_TIMEOUT_MS);
        try {
            httpClient.get();
        } catch (IOException e) {
            // doHttp never receives this client, so it is ended here.
            httpClient.end();
            throw e;
        }

        // The client is ended before the throw. Because doHttp never received it, its finally
        // block does not end it again.
        if (!httpClient.isResultOK()) {
            httpClient.end();
            throwIoOnBadResponse(WebBinder.HttpMethod.GET, httpClient, url, queryString);
        }
        return httpClient;
    }

    private GenericHttpClient makePostRequest(String url, QueryString queryString)
            throws IOException {

        final QueryString realQueryString = new QueryString(queryString);
        if (m_apiKey != null) {
            realQueryString.addTerm(WebBinder.QUERY_API_KEY, m_apiKey);
        }

        // For POST the terms, including the key, go in the form-encoded body rather than the URL,
        // so only the bare URL is logged.
        Log.debug(this, 1, "HTTP POST " + url);
        final GenericHttpClient httpClient = m_httpClientFactory.create(url);
        httpClient.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");

        httpClient.setSocketTimeout(WebBinder.HTTP_MAX_TIMEOUT_MS);
        try {
            httpClient.post(realQueryString.toUnprefixedString());
        } catch (IOException e) {
            // doHttp never receives this client, so it is ended here.
            httpClient.end();
            throw e;
        }

        if (!httpClient.isResultOK()) {
            httpClient.end();
            throwIoOnBadResponse(WebBinder.HttpMethod.POST, httpClient, url, queryString);
        }
        return httpClient;
    }

    /**
     * Throw IOException when the response status is bad.
     *
     * @param method          The type of REST transfer
     * @param httpClient      The client used for the request, which returned not-OK.
     * @param url             The URL visited and responded to.
     * @param originalFilters The filters used to submit the query in this attempt
     * @throws IOException    Always, describing the failed request.
     */
    static void throwIoOnBadResponse(
            WebBinder.HttpMethod method,
            GenericHttpClient httpClient,
            String url,
            QueryString originalFilters
    ) throws IOException {
        // Builds a message such as "GET failed (404) for URL: <url> & [<body>]" from the status
        // and the response body.
        final String bodyStr = httpClient.getResponseBodyAsString();
        final String urlStr = getUrl(url, originalFilters, httpClient);
        throw new IOException(
                method
                        + " failed ("
                        + httpClient.getResponseCode()
                        + ") for URL: " + urlStr + " & ["
                        + bodyStr
                        + ']');
    }


    /**
     * @return Return the service end point, including the query string.
     */
    private static String getUrl(String url, QueryString filters, GenericHttpClient httpClient) {
        // The client's own URL is preferred when it has one, and the given url is used otherwise.
        // The caller's filters are appended to either.
        return (httpClient.getUrl() != null ? httpClient.getUrl().toString() + filters : url + filters);
    }
}
