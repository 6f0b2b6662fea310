package unnamed;

/**
 * A value kept with its key and tag; kind tells what the value is (5: a pending video Format).
 */
public final class TaggedValue {
    public final Object key;
    public final int kind;
    public final Object value;
    public final Object tag;

    public TaggedValue(Object key, int kind, Object value, String tag) {
        this.key = key;
        this.kind = kind;
        this.value = value;
        this.tag = tag;
    }
}
