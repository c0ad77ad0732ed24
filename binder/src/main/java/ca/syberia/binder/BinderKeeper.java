/*
 * Keeps one current Binder and rebuilds it on each reset from stored settings: the enabled flag,
 * URL, cache file name and API key. reset parses the URL, treating text with no protocol as a file
 * path. makeBinder then builds a WebBinder for http URLs or a FileBinder for file URLs. setBinder
 * closes the previous binder before replacing it, and any failure leaves no binder and goes to the
 * ErrorReport.
 */
package ca.syberia.binder;

import ca.syberia.binder.api.Binder;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.file.FileBinder;
import ca.syberia.binder.web.WebBinder;
import ca.syberia.web.HttpClient;
import ca.syberia.web.QueryString;
import ca.syberia.web.SimpleHttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the current binder and rebuilds it as a web or file binder from a URL.
 */
public class BinderKeeper
{
    /**
     * Connection limit registered with HttpClient for the binder's host and port before each
     * WebBinder is built.
     */
    private static final int      CONCURRENT_CONNECTIONS_TO_ATHENA = 4;

    private Binder                m_binder;

    private boolean               m_isEnabled                      = false;
    private String                m_url;
    /**
     * URL string of the previous makeBinder call, set even when that call failed; FileBinder is
     * passed true only when the new URL equals it.
     */
    private String                m_lastUrlOnReset                 = null;
    /**
     * Stays null until a reset passes a name or createTemporaryCacheFile runs for the first http
     * binder; later resets that pass no name keep it.
     */
    private String                m_cacheFileName                  = null;
    private String                m_apiKey;
    private final ErrorReport     m_errorReport;

    public BinderKeeper(ErrorReport errorReport)
    {
        m_errorReport = errorReport;
    }

    /**
     * If the temporary file can't be created, the name stays null and is handed to the WebBinder
     * that way.
     */
    private void createTemporaryCacheFile()
    {
        try
        {
            m_cacheFileName = File.createTempFile("binderCache", "csv").getAbsolutePath();
        }
        catch (IOException e)
        {
            // ignore
        }
    }

    /**
     * The API key is read from the URL's query, while the cache file name is kept from earlier
     * calls.
     */
    public void reset(boolean isEnabled, String url)
    {
        m_url = url;
        m_isEnabled = isEnabled;
        m_apiKey = getApiKey(m_url);
        reset();
    }

    public void reset(boolean isEnabled, String url, String cacheFileName)
    {
        reset(isEnabled, url, cacheFileName, getApiKey(url));
    }

    public void reset(boolean isEnabled, String url, String cacheFileName, String apiKey)
    {
        m_url = url;
        m_cacheFileName = cacheFileName;
        m_isEnabled = isEnabled;
        m_apiKey = apiKey;
        reset();
    }

    /**
     * By default, URL keys are like <code>apiKey=1234567</code>
     * 
     * @return the internal API key to use for WebBinder
     */
    public String getApiKey()
    {
        return m_apiKey;
    }

    public static String getApiKey(String fullUrl)
    {
        return QueryString.getQueryValue(fullUrl, WebBinder.QUERY_API_KEY);
    }

    /**
     * Rebuilds with the stored URL, cache file and key; only the enabled flag changes.
     */
    public void reset(boolean isEnabled)
    {
        m_isEnabled = isEnabled;
        reset();
    }

    /**
     * Safe to call with null parameter. Will close any existing binder.
     * 
     * @param coreBinder
     */
    private void setBinder(Binder coreBinder)
    {
        // Closing first releases the old binder before the new one, or none, takes its place.
        if (m_binder != null)
            m_binder.close();
        m_binder = coreBinder;
    }

    /**
     * Leaves m_binder null when disabled or when building fails; the failure goes to the
     * ErrorReport, not to the caller.
     */
    public void reset()
    {
        try
        {
            if (m_isEnabled)
            {
                try
                {
                    URL url = new URL(m_url);
                    makeBinder(url);
                }
                catch (MalformedURLException e)
                {
                    // has to be a file
                    URL url = new URL("file:///" + m_url);
                    makeBinder(url);
                }

            }
            else
            {
                setBinder(null);
            }
        }
        catch (Exception e)
        {
            setBinder(null);
            reportError(e);
        }
    }

    private void makeBinder(URL url) throws IOException
    {
        try
        {
            // Only the exact protocols http and file are accepted; anything else, https included,
            // throws here and reset then drops the binder.
            if (url.getProtocol().equals("http"))
            {
                if (m_cacheFileName == null)
                {
                    createTemporaryCacheFile();
                }
                HttpClient.setNumberConcurrentConnectionsToHost(url.getHost(), url.getPort(),
                        CONCURRENT_CONNECTIONS_TO_ATHENA);
                setBinder(new WebBinder(m_errorReport, new SimpleHttpClientFactory(url.getHost(), url.getPort()),
                        m_cacheFileName, m_apiKey));
            }
            else if (url.getProtocol().equals("file"))
            {
                // The URL path is made absolute; the flag is true only when this is the same URL
                // as the previous build.
                setBinder(new FileBinder(m_errorReport, new File(url.getPath()).getAbsolutePath(),
                        m_lastUrlOnReset != null && m_lastUrlOnReset.equals(url.toString())));
            }
            else
            {
                throw new IOException("Unknown URL: " + m_url);
            }
        }
        finally
        {
            // Recorded in finally so that a failed build still counts as the last URL.
            m_lastUrlOnReset = url == null ? null : url.toString();
        }
    }

    public void reportError(Throwable t)
    {
        m_errorReport.report(t);
    }

    public Binder getBinder()
    {
        return m_binder;
    }

    public boolean isEnabled()
    {
        // False after a failed reset even when enabling was requested, because the binder is then
        // null.
        return m_isEnabled && m_binder != null;
    }

    public String getURL()
    {
        return m_url;
    }

    public String getCacheFile()
    {
        return m_cacheFileName;
    }
}
