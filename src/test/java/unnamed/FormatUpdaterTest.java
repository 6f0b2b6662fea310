package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUpdaterTest {
    @Test
    public void pendingFormatWithoutHeightTakesTheReportedSize() {
        MetricsListener listener = new MetricsListener();
        Format format = new Format.Builder().setId("v").setAverageBitrate(800).build();
        listener.pendingVideoFormat = new TaggedValue(3, 5, format, "session");
        new FormatUpdater(null, new VideoSize(1280, 720)).invoke(listener);
        TaggedValue patched = listener.pendingVideoFormat;
        Format size = (Format) patched.value;
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        assertEquals("v", size.id);
        assertEquals(800, size.bitrate);
        assertEquals(3, patched.key);
        assertEquals("session", patched.tag);

        // A format that already has a height stays as it is.
        new FormatUpdater(null, new VideoSize(640, 360)).invoke(listener);
        assertSame(patched, listener.pendingVideoFormat);
    }

    @Test
    public void sizeIsPassedToThePlayerListener() {
        List<VideoSize> sizes = new ArrayList<>();
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                sizes.add(videoSize);
            }
        };
        VideoSize size = new VideoSize(320, 240);
        new FormatUpdater(size).invoke(listener);
        assertEquals(List.of(size), sizes);
    }
}
