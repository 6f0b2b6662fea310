package unnamed;

/**
 * An item that a BaseWrapper holds. It declares no members.
 */
public interface WrappedItem {
}
