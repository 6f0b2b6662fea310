package unnamed;

/**
 * Holds the item it wraps.
 */
public abstract class BaseWrapper {
    public final WrappedItem item;

    public BaseWrapper(WrappedItem item) {
        this.item = item;
    }
}
