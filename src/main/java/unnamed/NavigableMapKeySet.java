/*
 * Presents the keys of a NavigableMap as a NavigableSet. Navigation queries map directly onto the
 * map's key methods. Range and descending views wrap the map's own views in new key sets that
 * carry the same owner, so they stay tied to the underlying map the way NavigableMap views are.
 * Polling removes keys through iterators.
 */
package unnamed;

import java.util.Iterator;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedSet;

public final class NavigableMapKeySet extends SortedKeySet implements NavigableSet {
    public final MapOwner owner;

    public NavigableMapKeySet(MapOwner owner, NavigableMap navigableMap) {
        super(owner, navigableMap);
        this.owner = owner;
    }

    @Override
    public final NavigableMap map() {
        // The constructor accepts only a NavigableMap and passes it to the superclass; the cast
        // relies on that map being the one kept as sortedMap.
        return (NavigableMap) sortedMap;
    }

    @Override
    public final Object ceiling(Object obj) {
        return map().ceilingKey(obj);
    }

    @Override
    public final Iterator descendingIterator() {
        return descendingSet().iterator();
    }

    @Override
    public final NavigableSet descendingSet() {
        // The reversed view shares the owner and is built on the map's descending view, so its
        // iterator runs from the highest key down.
        return new NavigableMapKeySet(this.owner, map().descendingMap());
    }

    @Override
    public final Object floor(Object obj) {
        return map().floorKey(obj);
    }

    @Override
    public final NavigableSet headSet(Object obj, boolean inclusive) {
        return new NavigableMapKeySet(this.owner, map().headMap(obj, inclusive));
    }

    @Override
    public final Object higher(Object obj) {
        return map().higherKey(obj);
    }

    @Override
    public final Object lower(Object obj) {
        return map().lowerKey(obj);
    }

    @Override
    public final Object pollFirst() {
        // Removes the key the iterator just returned; an empty set gives null instead of throwing.
        KeyIterator keys = (KeyIterator) iterator();
        if (!keys.hasNext()) {
            return null;
        }
        Object next = keys.next();
        keys.remove();
        return next;
    }

    @Override
    public final Object pollLast() {
        // Walks the descending view, so its first key is this set's last key, and removal goes
        // through that view's iterator.
        Iterator descendingIterator = descendingIterator();
        if (!descendingIterator.hasNext()) {
            return null;
        }
        Object next = descendingIterator.next();
        descendingIterator.remove();
        return next;
    }

    @Override
    public final NavigableSet subSet(Object obj, boolean fromInclusive, Object obj2, boolean toInclusive) {
        return new NavigableMapKeySet(this.owner, map().subMap(obj, fromInclusive, obj2, toInclusive));
    }

    @Override
    public final NavigableSet tailSet(Object obj, boolean inclusive) {
        return new NavigableMapKeySet(this.owner, map().tailMap(obj, inclusive));
    }

    /**
     * The one-argument forms follow the SortedSet rules: headSet excludes its bound, subSet
     * includes the lower bound and excludes the upper, and tailSet includes its bound.
     */
    @Override
    public final SortedSet headSet(Object obj) {
        return headSet(obj, false);
    }

    @Override
    public final SortedSet subSet(Object obj, Object obj2) {
        return subSet(obj, true, obj2, false);
    }

    @Override
    public final SortedSet tailSet(Object obj) {
        return tailSet(obj, true);
    }
}
