package unnamed;

/**
 * Kind 0 patches a MetricsListener's pending video format. Kind 1 passes the size to a
 * VideoSizeListener. The event argument is not stored.
 */
public final class FormatUpdater implements ListenerEvent {
    public final int kind;
    public final VideoDimensions videoSize;

    public FormatUpdater(PlaybackEvent event, VideoDimensions videoSize) {
        this.kind = 0;
        this.videoSize = videoSize;
    }

    public FormatUpdater(VideoDimensions videoSize) {
        this.kind = 1;
        this.videoSize = videoSize;
    }

    @Override
    public final void invoke(Object obj) {
        int kind = this.kind;
        VideoDimensions videoSize = this.videoSize;
        switch (kind) {
            case 0:
                MetricsListener listener = (MetricsListener) obj;
                TaggedValue pending = listener.pendingVideoFormat;
                if (pending != null) {
                    androidx.media3.common.b format = (androidx.media3.common.b) pending.value;
                    // Only a pending format whose v is -1 is patched. The rebuilt format keeps its
                    // other fields and takes the reported width and height.
                    if (format.v == -1) {
                        FormatBuilder builder = format.a();
                        builder.width = videoSize.width;
                        builder.height = videoSize.height;
                        // The key and tag carry over into the replacement.
                        listener.pendingVideoFormat = new TaggedValue(pending.key, 5, new androidx.media3.common.b(builder), (String) pending.tag);
                    }
                }
                int width = videoSize.width;
                return;
            default:
                ((VideoSizeListener) obj).onSizeChanged(videoSize);
                return;
        }
    }
}
