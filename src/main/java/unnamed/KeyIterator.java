package unnamed;

import java.util.Iterator;
import java.util.Map;

/**
 * Iterates the keys of a map's entries; remove() takes the entry out of the map.
 */
public final class KeyIterator implements Iterator {
    public final Iterator entries;

    public KeyIterator(Iterator entries) {
        this.entries = entries;
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Object next() {
        return ((Map.Entry) entries.next()).getKey();
    }

    @Override
    public void remove() {
        entries.remove();
    }
}
