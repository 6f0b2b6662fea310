package unnamed;

/**
 * Playback metrics listener; holds the video format waiting to be reported, as a TaggedValue
 * whose value is the Format.
 */
public class MetricsListener {
    public TaggedValue pendingVideoFormat;
}
