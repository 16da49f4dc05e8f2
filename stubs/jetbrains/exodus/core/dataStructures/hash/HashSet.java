// Stand-in for the maker's embedded database library (hash collections): hands on to java.util.
package jetbrains.exodus.core.dataStructures.hash;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {
    public HashSet() {
    }

    public HashSet(Collection<? extends E> c) {
        super(c);
    }
}
