// Stand-in for the maker's ca.syberia.web library, which no registry serves: one HTTP request.
package ca.syberia.web;

import java.io.IOException;
import java.net.URL;

public interface GenericHttpClient {

    void setRequestHeader(String name, String value);

    void setSocketTimeout(int millis);

    void get() throws IOException;

    void post(String formBody) throws IOException;

    /**
     * @return true for a 2xx status
     */
    boolean isResultOK();

    int getResponseCode();

    /**
     * The body is read when the request completes, so it is still there after end().
     */
    String getResponseBodyAsString();

    void end() throws IOException;

    /**
     * @return the request's URL without its query string: the service end point
     */
    URL getUrl();
}
