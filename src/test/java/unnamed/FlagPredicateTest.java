package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.util.stream.Stream;
import org.junit.Test;

public class FlagPredicateTest {
    @Test
    public void filterKeepsObjectsWithFlag19() {
        Flagged plain = flag -> flag == 18;
        Flagged flagged = flag -> flag == 19;
        Object[] kept = Stream.of(plain, flagged).filter(new FlagPredicate()).toArray();
        assertArrayEquals(new Object[]{flagged}, kept);
    }
}
