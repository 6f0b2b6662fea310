package unnamed;

/**
 * Color-science constants read by ViewingConditions.
 */
public final class ColorScience {
    /** The D65 white point in XYZ. */
    public static final float[] WHITE_POINT_D65 = {95.047F, 100.0F, 108.883F};

    /** Converts XYZ to the CAM16 cone responses. */
    public static final float[][] XYZ_TO_CAM16RGB = {
            {0.401288F, 0.650173F, -0.051461F},
            {-0.250268F, 1.204414F, 0.045854F},
            {-0.002079F, 0.048952F, 0.953127F}};

    private ColorScience() {
    }

    /** The relative luminance Y (0..100) of L* = 50. */
    public static float midGreyLuminance() {
        double t = (50.0 + 16.0) / 116.0;
        return (float) (t * t * t * 100.0);
    }
}
