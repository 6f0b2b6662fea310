/*
 * Adds nothing to BaseWrapper beyond a constructor that forwards the item.
 */
package unnamed;

public final class MessageWrapper extends BaseWrapper {
    public MessageWrapper(WrappedItem item) {
        super(item);
    }
}
