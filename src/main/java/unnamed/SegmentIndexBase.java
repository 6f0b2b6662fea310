/*
 * Holds the fields shared by DASH segment indexes and leaves three lookups to subclasses, each
 * resolved against a Representation: the initialization uri, the segment count for a period
 * duration, and the uri of a numbered segment. Every field is final and set once in the
 * constructor, so an index does not change after creation.
 */
package unnamed;

import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.dash.manifest.Representation;
import java.util.List;

/**
 * Segment index of a DASH representation whose segments are numbered from firstNumber, each
 * lasting duration timescale units, or as the timeline (of TimelineElement) lists them.
 */
public abstract class SegmentIndexBase {
    public final RangedUri initialization;
    public final long timescale;
    public final long timeOffset;
    public final long firstNumber;
    public final long duration;
    /**
     * A raw list whose elements are TimelineElement. Their start times use the same timescale
     * units as duration.
     */
    public final List timeline;
    public final long availabilityOffset;
    public final long bufferDepth;
    public final long periodStart;

    public SegmentIndexBase(RangedUri initialization, long timescale, long timeOffset, long firstNumber, long duration, List timeline, long availabilityOffset, long bufferDepth, long periodStart) {
        this.initialization = initialization;
        this.timescale = timescale;
        this.timeOffset = timeOffset;
        this.firstNumber = firstNumber;
        this.duration = duration;
        this.timeline = timeline;
        this.availabilityOffset = availabilityOffset;
        this.bufferDepth = bufferDepth;
        this.periodStart = periodStart;
    }

    public abstract RangedUri initializationUri(Representation representation);

    public abstract long segmentCount(long periodDuration);

    public abstract RangedUri segmentUri(Representation representation, long segmentNumber);
}
