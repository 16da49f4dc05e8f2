// Stand-in for the maker's embedded database library (hash collections): hands on to java.util.
package jetbrains.exodus.core.dataStructures.hash;

public class LinkedHashSet<E> extends java.util.LinkedHashSet<E> {
}
