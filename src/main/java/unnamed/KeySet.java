package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Set view of a map's keys. Removing a key, through the set or its iterator, removes its entry
 * from the map.
 */
public class KeySet extends AbstractSet {
    private final Map backingMap;

    public KeySet(Map map) {
        this.backingMap = map;
    }

    public Map map() {
        return backingMap;
    }

    @Override
    public Iterator iterator() {
        return new KeyIterator(map().entrySet().iterator());
    }

    @Override
    public int size() {
        return map().size();
    }

    @Override
    public boolean contains(Object obj) {
        return map().containsKey(obj);
    }

    @Override
    public boolean remove(Object obj) {
        if (!contains(obj)) {
            return false;
        }
        map().remove(obj);
        return true;
    }
}
