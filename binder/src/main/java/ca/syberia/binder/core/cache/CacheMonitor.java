package ca.syberia.binder.core.cache;

/**
 * Monitors lookups made on the cache.
 *
 */
public interface CacheMonitor {

	/**
	 * MemoryCache calls this before each preferred lookup, but not before incomplete lookups.
	 */
	public void preGet();
}
