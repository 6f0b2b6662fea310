package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeMap;
import org.junit.Test;

public class NavigableMapKeySetTest {
    private final TreeMap<Integer, String> map = new TreeMap<>();
    private final NavigableSet set = new NavigableMapKeySet(new MapOwner(), map);

    @Test
    public void navigationAndSubViewsFollowTheMap() {
        for (int i = 1; i <= 9; i += 2) {
            map.put(i, "v" + i);
        }
        assertEquals(List.of(1, 3, 5, 7, 9), new ArrayList<>(set));
        assertEquals(1, set.first());
        assertEquals(9, set.last());
        assertEquals(5, set.ceiling(4));
        assertEquals(3, set.floor(4));
        assertEquals(7, set.higher(5));
        assertEquals(3, set.lower(5));
        assertNull(set.higher(9));
        assertEquals(List.of(1, 3), new ArrayList<>(set.headSet(5)));
        assertEquals(List.of(1, 3, 5), new ArrayList<>(set.headSet(5, true)));
        assertEquals(List.of(5, 7, 9), new ArrayList<>(set.tailSet(5)));
        assertEquals(List.of(7, 9), new ArrayList<>(set.tailSet(5, false)));
        assertEquals(List.of(3, 5), new ArrayList<>(set.subSet(3, 7)));
        assertEquals(List.of(5, 7), new ArrayList<>(set.subSet(3, false, 7, true)));
        NavigableSet descending = set.descendingSet();
        assertEquals(List.of(9, 7, 5, 3, 1), new ArrayList<>(descending));
        assertEquals(7, descending.ceiling(8));
        assertEquals(List.of(7, 5), new ArrayList<>(descending.subSet(8, 4)));
        map.put(4, "v4");
        assertEquals(List.of(3, 4, 5), new ArrayList<>(set.subSet(3, 7)));
    }

    @Test
    public void removalsWriteThroughToTheMap() {
        for (int i = 1; i <= 6; i++) {
            map.put(i, "v" + i);
        }
        assertEquals(1, set.pollFirst());
        assertEquals(6, set.pollLast());
        set.headSet(3).remove(2);
        set.tailSet(4).remove(5);
        assertFalse(set.subSet(1, 4).remove(4));
        Iterator it = set.descendingIterator();
        assertEquals(4, it.next());
        it.remove();
        assertEquals(List.of(3), new ArrayList<>(map.keySet()));
        set.tailSet(0, true).pollFirst();
        assertNull(set.pollFirst());
        assertNull(set.pollLast());
        assertEquals(0, map.size());
    }
}
