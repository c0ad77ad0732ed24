// Stand-in for the maker's ca.syberia.web library, which no registry serves: makes HttpClients for
// one host and port.
package ca.syberia.web;

import java.net.MalformedURLException;
import java.net.URL;

public class SimpleHttpClientFactory implements GenericHttpClientFactory {

    private final String m_host;
    private final int m_port;

    /**
     * @param port -1 for the protocol's default
     */
    public SimpleHttpClientFactory(String host, int port) {
        m_host = host;
        m_port = port;
    }

    @Override
    public GenericHttpClient create(String url) throws MalformedURLException {
        return new HttpClient(url.contains("://") ? new URL(url) : new URL("http", m_host, m_port, url));
    }
}
