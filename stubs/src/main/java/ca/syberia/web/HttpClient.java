// Stand-in for the maker's ca.syberia.web library, which no registry serves: a GenericHttpClient
// handed on to java.net.HttpURLConnection.
package ca.syberia.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class HttpClient implements GenericHttpClient {

    /**
     * Bounds the requests that run at once to a host and port, keyed "host:port".
     */
    private static final Map<String, Semaphore> s_connectionPermits = new ConcurrentHashMap<>();

    private final URL m_url;
    private final Map<String, String> m_requestHeaders = new LinkedHashMap<>();
    private int m_socketTimeoutMillis = 0;
    private int m_responseCode = -1;
    private String m_responseBody;
    private HttpURLConnection m_connection;

    public HttpClient(URL url) {
        m_url = url;
    }

    public static void setNumberConcurrentConnectionsToHost(String host, int port, int connections) {
        s_connectionPermits.put(hostKey(host, port == -1 ? 80 : port), new Semaphore(connections));
    }

    private static String hostKey(String host, int port) {
        return host.toLowerCase() + ":" + port;
    }

    @Override
    public void setRequestHeader(String name, String value) {
        m_requestHeaders.put(name, value);
    }

    @Override
    public void setSocketTimeout(int millis) {
        m_socketTimeoutMillis = millis;
    }

    @Override
    public void get() throws IOException {
        request("GET", null);
    }

    @Override
    public void post(String formBody) throws IOException {
        request("POST", formBody);
    }

    private void request(String method, String body) throws IOException {
        int port = m_url.getPort() == -1 ? m_url.getDefaultPort() : m_url.getPort();
        Semaphore permits = s_connectionPermits.get(hostKey(m_url.getHost(), port));
        if (permits != null) {
            permits.acquireUninterruptibly();
        }
        try {
            m_connection = (HttpURLConnection) m_url.openConnection();
            m_connection.setRequestMethod(method);
            m_connection.setConnectTimeout(m_socketTimeoutMillis);
            m_connection.setReadTimeout(m_socketTimeoutMillis);
            m_requestHeaders.forEach(m_connection::setRequestProperty);
            if (body != null) {
                m_connection.setDoOutput(true);
                try (OutputStream out = m_connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            m_responseCode = m_connection.getResponseCode();
            InputStream in = m_responseCode >= 400 ? m_connection.getErrorStream() : m_connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(bytes);
                }
            }
            m_responseBody = bytes.toString(StandardCharsets.UTF_8);
        } finally {
            if (permits != null) {
                permits.release();
            }
        }
    }

    @Override
    public boolean isResultOK() {
        return m_responseCode >= 200 && m_responseCode < 300;
    }

    @Override
    public int getResponseCode() {
        return m_responseCode;
    }

    @Override
    public String getResponseBodyAsString() {
        return m_responseBody;
    }

    @Override
    public void end() throws IOException {
        if (m_connection != null) {
            m_connection.disconnect();
        }
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(m_url.getProtocol(), m_url.getHost(), m_url.getPort(), m_url.getPath());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
