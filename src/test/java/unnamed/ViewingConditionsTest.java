package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ViewingConditionsTest {
    @Test
    public void defaultIsCam16UnderD65AtMidGrey() {
        ViewingConditions v = ViewingConditions.DEFAULT;
        // CAM16 with the D65 white point, adapting luminance 200/pi * Y(L* 50) / 100, a mid-grey
        // background and average surround.
        assertEquals(0.184187, v.backgroundRatio, 1e-5);
        assertEquals(29.980997, v.whiteAchromaticResponse, 1e-3);
        assertEquals(1.016919, v.brightnessInduction, 1e-5);
        assertEquals(1.016919, v.chromaticInduction, 1e-5);
        assertEquals(0.69, v.surroundImpact, 1e-6);
        assertEquals(1.0, v.surroundChromaticInduction, 1e-6);
        assertArrayEquals(new float[]{1.021178F, 0.986308F, 0.933961F}, v.rgbFactors, 1e-5F);
        assertEquals(0.388481, v.luminanceFactor, 1e-5);
        assertEquals(0.789483, v.luminanceFactorRoot, 1e-5);
        assertEquals(1.909170, v.lightnessExponent, 1e-5);
    }
}
