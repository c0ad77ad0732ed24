/*
 * Read-only getters for binder settings: enablement, binder type, URL, API key, cache file and
 * range.
 */
package ca.syberia.binder.services;

import java.io.File;
import java.net.URL;

/**
 * Read-only portion of the {@link BinderConfiguration}
 * 
 *
 */
public interface BinderConfigurationReadOnly
{

    public boolean isEnabled();

    public BinderType getBinderType();

    public URL getBinderUrl();
    
    public String getApiKey();

    public File getCacheFile();
    
    public int getRange();
}
