/*
 * Callback that receives a Throwable for handling.
 */
package ca.syberia.binder.core;

public interface ErrorReport {

	void report(Throwable err);
}
