/*
 * Service that gives out the current binder, its read-only configuration and the last error text.
 */
package ca.syberia.binder.services;

import ca.syberia.binder.api.CoreBinder;
import ca.syberia.util.Service;

public interface BinderService extends Service {

    public abstract CoreBinder getBinder();

    public abstract BinderConfigurationReadOnly getBinderConfiguration();
    
    public abstract String getLastError();
}
