// Stand-in for the maker's ca.syberia.web library, which no registry serves.
package ca.syberia.web;

import java.net.MalformedURLException;

public interface GenericHttpClientFactory {

    /**
     * @param url a path with its query string, taken against the factory's host, or a whole URL
     */
    GenericHttpClient create(String url) throws MalformedURLException;
}
