// Stand-in for the maker's ca.syberia.util library, which no registry serves: marks a locator of
// services; the program that uses the library implements it.
package ca.syberia.util;

public interface ServiceLocator {
}
