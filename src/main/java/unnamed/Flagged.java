package unnamed;

/**
 * An object carrying numbered flags, as FlagPredicate tests them.
 */
public interface Flagged {
    boolean hasFlag(int flag);
}
