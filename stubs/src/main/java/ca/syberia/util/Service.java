// Stand-in for the maker's ca.syberia.util library, which no registry serves: marks a service.
package ca.syberia.util;

public interface Service {
}
