/*
 * Holds one set of colour-appearance parameters for a viewing environment, with a shared DEFAULT
 * built once in the static initializer from ColorScience's white point, mid-grey luminance and
 * conversion matrix. The initializer projects the white point through the matrix and derives the
 * degree of adaptation and per-channel factors from it. It then adds a luminance-level factor and
 * induction terms, and passes everything to the constructor. Instances only store values: the
 * constructor neither validates its inputs nor copies them, so rgbFactors shares the caller's
 * array.
 */
package unnamed;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT;
    public final float backgroundRatio;
    public final float whiteAchromaticResponse;
    public final float brightnessInduction;
    public final float chromaticInduction;
    public final float surroundImpact;
    public final float surroundChromaticInduction;
    public final float[] rgbFactors;
    public final float luminanceFactor;
    public final float luminanceFactorRoot;
    public final float lightnessExponent;

    // Precomputed default viewing conditions.
    static {
        float[] whitePoint = ColorScience.WHITE_POINT_D65;
        float adaptingLuminance = (float) (ColorScience.midGreyLuminance() * 63.66197723675813 / 100.0);
        float[][] matrix = ColorScience.XYZ_TO_CAM16RGB;
        // rW, gW and bW are the dot products of each matrix row with the white point, giving the
        // white point in the matrix's RGB space.
        float whiteX = whitePoint[0];
        float[] row0 = matrix[0];
        float redX = row0[0] * whiteX;
        float whiteY = whitePoint[1];
        float redXY = row0[1] * whiteY + redX;
        float whiteZ = whitePoint[2];
        float rW = row0[2] * whiteZ + redXY;
        float[] row1 = matrix[1];
        float greenX = row1[0] * whiteX;
        float greenXY = row1[1] * whiteY + greenX;
        float gW = row1[2] * whiteZ + greenXY;
        float[] row2 = matrix[2];
        float blueX = whiteX * row2[0];
        float blueXY = whiteY * row2[1] + blueX;
        float bW = whiteZ * row2[2] + blueXY;
        // The degree of adaptation is clamped to the range from 0 to 1 before use, since the
        // per-channel factors below blend between full and no adaptation by this weight.
        float degree = (1.0F - (float) Math.exp((-adaptingLuminance - 42.0F) / 92.0F) * 0.2777778F) * 1.0F;
        double degreeD = degree;
        if (degreeD > 1.0) {
            degree = 1.0F;
        } else if (degreeD < 0.0) {
            degree = 0.0F;
        }
        // With degree 1 a factor is 100 divided by the channel's white value, and with degree 0 it
        // is exactly 1, so the white is then left unscaled.
        float factorR = 100.0F / rW * degree + 1.0F - degree;
        float factorG = 100.0F / gW * degree + 1.0F - degree;
        float factorB = 100.0F / bW * degree + 1.0F - degree;
        float[] rgbFactors = {factorR, factorG, factorB};
        float k = 1.0F / (5.0F * adaptingLuminance + 1.0F);
        float k4 = k * k * k * k;
        float k4Complement = 1.0F - k4;
        // For a large adapting luminance k approaches 0, so the factor approaches 0.1 times the
        // cube root of five times the luminance.
        float luminanceFactor = 0.1F * k4Complement * k4Complement * (float) Math.cbrt(adaptingLuminance * 5.0) + k4 * adaptingLuminance;
        float backgroundRatio = ColorScience.midGreyLuminance() / whitePoint[1];
        double backgroundRatioD = backgroundRatio;
        float exponent = (float) Math.sqrt(backgroundRatioD) + 1.48F;
        // The same induction value is passed as both brightnessInduction and chromaticInduction.
        float induction = 0.725F / (float) Math.pow(backgroundRatioD, 0.2);
        float[] adapted = {(float) Math.pow(rgbFactors[0] * luminanceFactor * rW / 100.0, 0.42),
                (float) Math.pow(rgbFactors[1] * luminanceFactor * gW / 100.0, 0.42), (float) Math.pow(rgbFactors[2] * luminanceFactor * bW / 100.0, 0.42)};
        float adaptedR = adapted[0];
        float adaptedG = adapted[1];
        float adaptedB = adapted[2];
        // Each adapted channel value is compressed as 400a/(a+27.13); for example a = 27.13 gives
        // 200, and the result stays below 400 for any positive a.
        float[] responses = {adaptedR * 400.0F / (adaptedR + 27.13F), adaptedG * 400.0F / (adaptedG + 27.13F), 400.0F * adaptedB / (adaptedB + 27.13F)};
        float responseRG = responses[0] * 2.0F + responses[1];
        // The white's achromatic response weights the compressed channels as 2R + G + 0.05B,
        // scaled by the induction value.
        float achromatic = (responses[2] * 0.05F + responseRG) * induction;
        // surroundImpact and surroundChromaticInduction are fixed at 0.69 and 1.0, and
        // luminanceFactorRoot is the fourth root of luminanceFactor.
        DEFAULT = new ViewingConditions(backgroundRatio, achromatic, induction, induction, 0.69F, 1.0F, rgbFactors, luminanceFactor, (float) Math.pow(luminanceFactor, 0.25), exponent);
    }

    public ViewingConditions(float backgroundRatio, float whiteAchromaticResponse, float brightnessInduction, float chromaticInduction,
            float surroundImpact, float surroundChromaticInduction, float[] rgbFactors, float luminanceFactor, float luminanceFactorRoot,
            float lightnessExponent) {
        this.backgroundRatio = backgroundRatio;
        this.whiteAchromaticResponse = whiteAchromaticResponse;
        this.brightnessInduction = brightnessInduction;
        this.chromaticInduction = chromaticInduction;
        this.surroundImpact = surroundImpact;
        this.surroundChromaticInduction = surroundChromaticInduction;
        this.rgbFactors = rgbFactors;
        this.luminanceFactor = luminanceFactor;
        this.luminanceFactorRoot = luminanceFactorRoot;
        this.lightnessExponent = lightnessExponent;
    }
}
