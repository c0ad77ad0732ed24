// Stand-in for the maker's ca.syberia.util library, which no registry serves: a path that records
// are indexed by.
package ca.syberia.util.channelpath;

public interface Indexable {

    String getIndexableName();

    StationPath getStationPath();
}
