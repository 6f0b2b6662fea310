package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.BaseUrl;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.dash.manifest.SegmentBase;
import androidx.media3.exoplayer.dash.manifest.UrlTemplate;
import com.google.common.collect.ImmutableList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateSegmentIndexTest {
    private static final RangedUri FIXED_INIT = new RangedUri("fixed-init.mp4", 0, 100);
    private static final UrlTemplate MEDIA = UrlTemplate.compile("$RepresentationID$/$Number$-$Time$-$Bandwidth$.m4s");

    private static TemplateSegmentIndex index(long lastNumber, List timeline, UrlTemplate init) {
        return new TemplateSegmentIndex(FIXED_INIT, 1000, 0, 1, lastNumber, 4000, timeline, 0, init, MEDIA, 0, 0);
    }

    @Test
    public void segmentCountComesFromTimelineLastNumberOrPeriod() {
        List<TimelineElement> timeline = List.of(new TimelineElement(0), new TimelineElement(4000), new TimelineElement(9000));
        assertEquals(3, index(-1, timeline, null).segmentCount(10_000_000));
        assertEquals(10, index(10, null, null).segmentCount(10_000_000));
        // 10 s at timescale 1000 in segments of 4000 units: 2.5 segments, rounded up.
        assertEquals(3, index(-1, null, null).segmentCount(10_000_000));
        assertEquals(-1, index(-1, null, null).segmentCount(C.TIME_UNSET));
    }

    @Test
    public void urisAreBuiltFromTheTemplates() {
        Format format = new Format.Builder().setId("video1").setAverageBitrate(250000).build();
        Representation rep = Representation.newInstance(0, format, ImmutableList.of(new BaseUrl("https://cdn.test/")), new SegmentBase.SingleSegmentBase());
        assertSame(FIXED_INIT, index(-1, null, null).initializationUri(rep));
        RangedUri init = index(-1, null, UrlTemplate.compile("$RepresentationID$/init-$Bandwidth$.mp4")).initializationUri(rep);
        assertEquals("video1/init-250000.mp4", init.resolveUriString(""));
        assertEquals(-1, init.length);
        assertEquals("video1/4-12000-250000.m4s", index(-1, null, null).segmentUri(rep, 4).resolveUriString(""));
        List<TimelineElement> timeline = List.of(new TimelineElement(0), new TimelineElement(4000), new TimelineElement(9000));
        assertEquals("video1/3-9000-250000.m4s", index(-1, timeline, null).segmentUri(rep, 3).resolveUriString(""));
    }
}
