// Stand-in for the maker's embedded database library (hash collections): hands on to java.util.
package jetbrains.exodus.core.dataStructures.hash;

public class LongHashSet extends java.util.HashSet<Long> {
}
