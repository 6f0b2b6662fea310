/*
 * Event passed to a listener set that delivers a video size in one of two ways, chosen by the
 * constructor that built it. Kind 0 treats the listener as a MetricsListener and may update its
 * pending video format from the size. Kind 1 treats it as a Player.Listener and forwards the size
 * to onVideoSizeChanged.
 */
package unnamed;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class FormatUpdater implements ListenerSet.Event {
    public final int kind;
    public final VideoSize videoSize;

    /**
     * The event time is not kept; only the size and kind 0 are recorded.
     */
    public FormatUpdater(AnalyticsListener.EventTime event, VideoSize videoSize) {
        this.kind = 0;
        this.videoSize = videoSize;
    }

    public FormatUpdater(VideoSize videoSize) {
        this.kind = 1;
        this.videoSize = videoSize;
    }

    @Override
    public final void invoke(Object obj) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                MetricsListener listener = (MetricsListener) obj;
                TaggedValue pending = listener.pendingVideoFormat;
                // With no pending format there is nothing to patch, and the call just returns.
                if (pending != null) {
                    Format format = (Format) pending.value;
                    // Only a pending format without a height is patched. The rebuilt format keeps its
                    // other fields and takes the reported width and height.
                    if (format.height == Format.NO_VALUE) {
                        Format.Builder builder = format.buildUpon();
                        builder.setWidth(videoSize.width);
                        builder.setHeight(videoSize.height);
                        // The new TaggedValue keeps the old key and tag but carries the rebuilt
                        // format.
                        listener.pendingVideoFormat = new TaggedValue(pending.key, 5, builder.build(), (String) pending.tag);
                    }
                }
                int width = videoSize.width;
                return;
            default:
                ((Player.Listener) obj).onVideoSizeChanged(videoSize);
                return;
        }
    }
}
