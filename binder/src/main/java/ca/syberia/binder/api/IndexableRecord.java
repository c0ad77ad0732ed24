package ca.syberia.binder.api;

import ca.syberia.util.channelpath.Indexable;
import ca.syberia.util.datetime.Epoch;

/**
 * Indexable Record will be indexed by the containing indexable
 */
public interface IndexableRecord extends Indexable {

    /**
     * Records are indexed under this path. Implementations narrow the type.
     */
    public Indexable getIndexable();

    public Epoch getValidEpoch();
}
