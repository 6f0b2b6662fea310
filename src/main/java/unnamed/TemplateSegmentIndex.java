/*
 * Segment index for a representation whose URLs come from URL templates. It counts segments from
 * an explicit timeline, otherwise from a known last segment number, otherwise from the period
 * duration. Each segment's URL fills the media template with the format's id and bitrate plus the
 * segment number and start time. Initialization falls back to the stored RangedUri when no
 * initialization template exists.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.dash.manifest.UrlTemplate;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;

public final class TemplateSegmentIndex extends SegmentIndexBase {
    public final UrlTemplate initializationTemplate;
    public final UrlTemplate mediaTemplate;
    /**
     * A value of -1 means the last segment number is unknown.
     */
    public final long endNumber;

    public TemplateSegmentIndex(RangedUri initialization, long timescale, long timeOffset, long firstNumber, long endNumber, long duration, List timeline, long availabilityOffset, UrlTemplate initializationTemplate, UrlTemplate mediaTemplate, long bufferDepth, long periodStart) {
        super(initialization, timescale, timeOffset, firstNumber, duration, timeline, availabilityOffset, bufferDepth, periodStart);
        this.initializationTemplate = initializationTemplate;
        this.mediaTemplate = mediaTemplate;
        this.endNumber = endNumber;
    }

    @Override
    public final RangedUri initializationUri(Representation representation) {
        UrlTemplate template = this.initializationTemplate;
        if (template == null) {
            return this.initialization;
        }
        Format format = representation.format;
        // Number and time are 0 for the initialization URL, and the range starts at byte 0 with
        // unset length.
        return new RangedUri(template.buildUri(format.id, 0, format.bitrate, 0), 0, C.LENGTH_UNSET);
    }

    @Override
    public final long segmentCount(long periodDuration) {
        List list = this.timeline;
        if (list != null) {
            return (long) list.size();
        }
        long lastNumber = this.endNumber;
        if (lastNumber != -1) {
            // The end number is inclusive: first 1 and end 10 give 10 segments.
            return (lastNumber - this.firstNumber) + 1;
        }
        // An unknown duration gives -1.
        if (periodDuration != C.TIME_UNSET) {
            // BigInteger keeps the products from overflowing long. The count is period
            // microseconds times timescale, divided by duration times one million and rounded up:
            // 10,000,000 µs at timescale 1000 with duration 4000 gives 10^10 / (4 × 10^9) = 2.5,
            // so 3 segments. A duration of 0 makes the division throw ArithmeticException.
            BigInteger numerator = BigInteger.valueOf(periodDuration).multiply(BigInteger.valueOf(this.timescale));
            BigInteger denominator = BigInteger.valueOf(this.duration).multiply(BigInteger.valueOf(C.MICROS_PER_SECOND));
            RoundingMode mode = RoundingMode.CEILING;
            return new BigDecimal(numerator).divide(new BigDecimal(denominator), 0, mode).toBigIntegerExact().longValue();
        }
        return -1;
    }

    @Override
    public final RangedUri segmentUri(Representation representation, long segmentNumber) {
        List list = this.timeline;
        long first = this.firstNumber;
        long time;
        if (list != null) {
            // The timeline is indexed from the first segment number, so segment first reads
            // element 0 and its recorded start time.
            time = ((TimelineElement) list.get((int) (segmentNumber - first))).startTime;
        } else {
            // Without a timeline, segments are evenly spaced: first 1, segment 4 and duration 2000
            // give time 6000.
            time = (segmentNumber - first) * this.duration;
        }
        Format format = representation.format;
        return new RangedUri(this.mediaTemplate.buildUri(format.id, segmentNumber, format.bitrate, time), 0, C.LENGTH_UNSET);
    }
}
