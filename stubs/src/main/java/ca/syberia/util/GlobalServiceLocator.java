// Stand-in for the maker's ca.syberia.util library, which no registry serves: holds the locator
// that the program using the library hands in.
package ca.syberia.util;

public final class GlobalServiceLocator {

    private static volatile ServiceLocator s_serviceLocator;

    private GlobalServiceLocator() {
    }

    public static ServiceLocator getServiceLocator() {
        return s_serviceLocator;
    }

    public static void setServiceLocator(ServiceLocator serviceLocator) {
        s_serviceLocator = serviceLocator;
    }
}
