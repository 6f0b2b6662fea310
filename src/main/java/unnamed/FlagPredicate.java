/*
 * Accepts an object, cast to Flagged, only when it has flag 19.
 */
package unnamed;

import java.util.function.Predicate;

public final class FlagPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return ((Flagged) obj).hasFlag(19);
    }
}
