// Stand-in for the maker's embedded database library: an immutable set of one element.
package jetbrains.exodus.core.dataStructures;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

public class NanoSet<E> extends AbstractSet<E> {
    private final E element;

    public NanoSet(E element) {
        this.element = element;
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.singleton(element).iterator();
    }

    @Override
    public int size() {
        return 1;
    }
}
