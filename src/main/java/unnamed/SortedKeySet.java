package unnamed;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Key set view of a SortedMap. Subclasses keep the owner and make the sub-views for it.
 */
public abstract class SortedKeySet extends KeySet implements SortedSet {
    public final SortedMap sortedMap;

    public SortedKeySet(MapOwner owner, SortedMap sortedMap) {
        super(sortedMap);
        this.sortedMap = sortedMap;
    }

    @Override
    public SortedMap map() {
        return sortedMap;
    }

    @Override
    public Comparator comparator() {
        return map().comparator();
    }

    @Override
    public Object first() {
        return map().firstKey();
    }

    @Override
    public Object last() {
        return map().lastKey();
    }
}
