// Stand-in for the maker's ca.syberia.util library, which no registry serves: a thread-safe set that
// can be iterated while it is added to, handed on to java.util.concurrent.
package ca.syberia.util.collections;

import java.util.concurrent.CopyOnWriteArraySet;

public class CopyOnAddSet<E> extends CopyOnWriteArraySet<E> {
}
