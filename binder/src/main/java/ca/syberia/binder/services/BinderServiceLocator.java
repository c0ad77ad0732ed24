package ca.syberia.binder.services;

import ca.syberia.util.ServiceLocator;

/**
 * {@link ServiceLocator} that can provide a {@link BinderService}
 * 
 *
 */
public interface BinderServiceLocator extends ServiceLocator {

    /**
     * @return the {@link BinderService} of this ServiceLocator
     */
    public abstract BinderService getBinderService();
}
