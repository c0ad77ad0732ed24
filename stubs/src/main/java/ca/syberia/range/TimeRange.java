// Stand-in for the maker's ca.syberia.range library, which no registry serves: a span of time in
// nanoseconds.
package ca.syberia.range;

public interface TimeRange {

    long getStartNanos();

    long getEndNanos();
}
