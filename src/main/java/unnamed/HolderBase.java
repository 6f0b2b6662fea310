package unnamed;

/**
 * Base of AbstractHolder. It declares no members.
 */
public abstract class HolderBase {
}
