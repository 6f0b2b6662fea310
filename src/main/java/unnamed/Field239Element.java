/*
 * Represents an element of the binary field with 2^239 elements as four 64-bit words, lowest bits
 * in word 0, and implements the field operations mostly by calling BouncyCastle's SecT239Field
 * routines. None of the operations writes to this element's words: results go into fresh arrays,
 * though negate and squarePow with a count below one return this element itself. Addition,
 * subtraction and negation reduce to XOR because the field has characteristic 2. The compound
 * operations build unreduced eight-word sums first and reduce only once at the end.
 */
package unnamed;

import java.math.BigInteger;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.custom.sec.SecT239Field;
import org.bouncycastle.math.raw.Interleave;
import org.bouncycastle.math.raw.Nat;
import org.bouncycastle.math.raw.Nat256;
import org.bouncycastle.util.Arrays;

public final class Field239Element extends ECFieldElement.AbstractF2m {
    /**
     * Holds the bits in four words with word 0 lowest; the methods read indexes 0 to 3 without
     * checking the array length.
     */
    public final long[] values;

    /**
     * Keeps the given array itself rather than a copy, so a caller that later changes the array
     * changes this element.
     */
    public Field239Element(long[] values) {
        super();
        this.values = values;
    }

    @Override
    public final ECFieldElement add(ECFieldElement other) {
        long[] x = this.values;
        // The cast throws ClassCastException if other is not a Field239Element, the same as in the
        // other two-operand methods.
        long[] y = ((Field239Element) other).values;
        // Addition in characteristic 2 is a word-by-word XOR, with no carries and no reduction
        // needed.
        return new Field239Element(new long[]{x[0] ^ y[0], x[1] ^ y[1], x[2] ^ y[2], x[3] ^ y[3]});
    }

    @Override
    public final BigInteger toBigInteger() {
        return Nat256.toBigInteger64(this.values);
    }

    @Override
    public final boolean hasFastTrace() {
        return true;
    }

    @Override
    public final int trace() {
        long[] x = this.values;
        // XORs exactly three bits: bit 0 of word 0, bit 17 of word 1 and bit 34 of word 2, which
        // are bits 0, 81 and 162; the shifts line them up at bit 0 and the mask keeps their XOR.
        return ((int) ((x[0] ^ (x[1] >>> 17)) ^ (x[2] >>> 34))) & 1;
    }

    @Override
    public final ECFieldElement addOne() {
        long[] x = this.values;
        // Adding one flips only bit 0, because the element one is the constant polynomial 1.
        return new Field239Element(new long[]{x[0] ^ 1, x[1], x[2], x[3]});
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj instanceof Field239Element) && Nat256.eq64(this.values, ((Field239Element) obj).values)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean testBitZero() {
        return (this.values[0] & 1) != 0;
    }

    @Override
    public final ECFieldElement halfTrace() {
        long[] result = new long[4];
        long[] wide = new long[8];
        long[] x = this.values;
        // Starts from a copy of the input so the loop can square the copy in place.
        Nat256.copy64(x, result);
        // two squarings per step, then add the input back in
        for (int i = 1; i < 239; i += 2) {
            // Spreading each bit to every other position squares the polynomial, because cross
            // terms cancel in characteristic 2; reduce then folds the eight words back into four.
            Interleave.expand64To128(result, 0, 4, wide, 0);
            SecT239Field.reduce(wide, result);
            Interleave.expand64To128(result, 0, 4, wide, 0);
            SecT239Field.reduce(wide, result);
            result[0] = result[0] ^ x[0];
            result[1] = result[1] ^ x[1];
            result[2] = result[2] ^ x[2];
            result[3] = x[3] ^ result[3];
        }
        return new Field239Element(result);
    }

    @Override
    public final int hashCode() {
        // Only the four field words feed the hash, matching equals, which compares those same
        // words through Nat256.eq64.
        return 0x16caffe ^ Arrays.hashCode(this.values, 0, 4);
    }

    @Override
    public final ECFieldElement invert() {
        long[] result = new long[4];
        long[] x = this.values;
        // Zero has no inverse, so it throws IllegalStateException.
        if (!Nat256.isZero64(x)) {
            // The chain raises x to 2^239 - 2, which is the inverse of any nonzero element. Each
            // squareN by k followed by a multiply lengthens the run of one bits in the exponent,
            // taking it through 2, 3, 6, 7, 14, 28, 29, 58, 59, 118, 119 and finally 238 ones,
            // that is x^(2^238 - 1).
            long[] t1 = new long[4];
            long[] t2 = new long[4];
            SecT239Field.square(x, t1);
            SecT239Field.multiply(t1, x, t1);
            SecT239Field.square(t1, t1);
            SecT239Field.multiply(t1, x, t1);
            SecT239Field.squareN(t1, 3, t2);
            SecT239Field.multiply(t2, t1, t2);
            SecT239Field.square(t2, t2);
            SecT239Field.multiply(t2, x, t2);
            SecT239Field.squareN(t2, 7, t1);
            SecT239Field.multiply(t1, t2, t1);
            SecT239Field.squareN(t1, 14, t2);
            SecT239Field.multiply(t2, t1, t2);
            SecT239Field.square(t2, t2);
            SecT239Field.multiply(t2, x, t2);
            SecT239Field.squareN(t2, 29, t1);
            SecT239Field.multiply(t1, t2, t1);
            SecT239Field.square(t1, t1);
            SecT239Field.multiply(t1, x, t1);
            SecT239Field.squareN(t1, 59, t2);
            SecT239Field.multiply(t2, t1, t2);
            SecT239Field.square(t2, t2);
            SecT239Field.multiply(t2, x, t2);
            SecT239Field.squareN(t2, 119, t1);
            SecT239Field.multiply(t1, t2, t1);
            // One last squaring shifts the exponent left by one bit, giving 2^239 - 2.
            SecT239Field.square(t1, result);
            return new Field239Element(result);
        }
        throw new IllegalStateException();
    }

    @Override
    public final boolean isOne() {
        return Nat256.isOne64(this.values);
    }

    @Override
    public final boolean isZero() {
        return Nat256.isZero64(this.values);
    }

    @Override
    public final ECFieldElement multiply(ECFieldElement other) {
        long[] result = new long[4];
        SecT239Field.multiply(this.values, ((Field239Element) other).values, result);
        return new Field239Element(result);
    }

    @Override
    public final ECFieldElement sqrt() {
        long[] result = new long[4];
        long[] x = this.values;
        // split each word into its even and odd bits
        long u0 = Interleave.unshuffle(x[0]);
        long u1 = Interleave.unshuffle(x[1]);
        // Even bits of word 0 fill the low half of even0 and those of word 1 the high half, so
        // even0 and even1 hold all 128 even-position bits in order, which is the square root of
        // the even part.
        long even0 = u0 & 0xffffffffL | u1 << 32;
        long odd0 = u0 >>> 32 | u1 & ~0xffffffffL;
        long u2 = Interleave.unshuffle(x[2]);
        long u3 = Interleave.unshuffle(x[3]);
        long even1 = u2 & 0xffffffffL | u3 << 32;
        long odd1 = u2 >>> 32 | u3 & ~0xffffffffL;
        // With odd0 as the lowest word, low, mid and top complete the odd part times 1 + t^79: the
        // copy shifted by 79 bits lands as odd0 << 15 in word 1 and spills into words 2 and 3.
        long top = odd1 >>> 49;
        long mid = odd0 >>> 49 | odd1 << 15;
        long low = odd1 ^ odd0 << 15;
        long[] wide = new long[8];
        // That four-word product is XORed into the buffer at bit offsets 39 and 120: offset 39
        // targets word 0 at bit 39, and offset 120 targets word 1 at bit 56. Java masks shift
        // counts to six bits, so >>> -39 shifts right by 25, moving the bits that spill into the
        // next word.
        int[] shifts = {39, 120};
        for (int i = 0; i < 2; i++) {
            int shift = shifts[i];
            int word = shift >>> 6;
            int bit = shift & 0x3f;
            wide[word] ^= odd0 << bit;
            int next = word + 1;
            long current = wide[next];
            int back = -bit;
            wide[next] = current ^ (low << bit | odd0 >>> back);
            wide[word + 2] ^= mid << bit | low >>> back;
            wide[word + 3] ^= top << bit | mid >>> back;
            wide[word + 4] ^= top >>> back;
        }
        // Reducing gives the odd part times a fixed element, and XORing the even half into words 0
        // and 1 completes the root.
        SecT239Field.reduce(wide, result);
        result[0] ^= even0;
        result[1] ^= even1;
        return new Field239Element(result);
    }

    @Override
    public final ECFieldElement squarePlusProduct(ECFieldElement first, ECFieldElement second) {
        long[] x = this.values;
        long[] a = ((Field239Element) first).values;
        long[] b = ((Field239Element) second).values;
        long[] sum = new long[8];
        long[] squared = new long[8];
        // The square is built unreduced by bit spreading and summed with the unreduced product of
        // first and second, so this^2 + first*second needs only one reduction.
        Interleave.expand64To128(x, 0, 4, squared, 0);
        SecT239Field.addExt(sum, squared, sum);
        long[] product = new long[8];
        SecT239Field.multiplyAddToExt(a, b, product);
        SecT239Field.addExt(sum, product, sum);
        long[] result = new long[4];
        SecT239Field.reduce(sum, result);
        return new Field239Element(result);
    }

    @Override
    public final ECFieldElement multiplyMinusProduct(ECFieldElement b, ECFieldElement x, ECFieldElement y) {
        // In characteristic 2 minus and plus coincide, so this returns this*b + x*y through
        // multiplyPlusProduct.
        return multiplyPlusProduct(b, x, y);
    }

    @Override
    public final ECFieldElement multiplyPlusProduct(ECFieldElement b, ECFieldElement x, ECFieldElement y) {
        long[] a = this.values;
        long[] bValues = ((Field239Element) b).values;
        long[] xValues = ((Field239Element) x).values;
        long[] yValues = ((Field239Element) y).values;
        long[] sum = new long[8];
        long[] first = new long[8];
        // Both products stay unreduced in eight words and are XORed together before the single
        // reduction.
        SecT239Field.multiplyAddToExt(a, bValues, first);
        SecT239Field.addExt(sum, first, sum);
        long[] second = new long[8];
        SecT239Field.multiplyAddToExt(xValues, yValues, second);
        SecT239Field.addExt(sum, second, sum);
        long[] result = new long[4];
        SecT239Field.reduce(sum, result);
        return new Field239Element(result);
    }

    @Override
    public final ECFieldElement negate() {
        // Every element is its own negative, since a + a is zero under XOR addition.
        return this;
    }

    @Override
    public final int getFieldSize() {
        return 239;
    }

    @Override
    public final String getFieldName() {
        return "SecT239Field";
    }

    @Override
    public final ECFieldElement subtract(ECFieldElement other) {
        // Subtraction is the same as addition.
        return add(other);
    }

    @Override
    public final ECFieldElement square() {
        long[] result = new long[4];
        SecT239Field.square(this.values, result);
        return new Field239Element(result);
    }

    @Override
    public final ECFieldElement divide(ECFieldElement other) {
        // A zero divisor makes invert throw IllegalStateException, so divide throws as well.
        return multiply(other.invert());
    }

    @Override
    public final ECFieldElement squarePow(int pow) {
        // Counts of zero or below return the element unchanged; otherwise the result is x raised
        // to 2^pow, for example pow 3 gives x^8.
        if (pow < 1) {
            return this;
        }
        long[] result = new long[4];
        SecT239Field.squareN(this.values, pow, result);
        return new Field239Element(result);
    }

    public Field239Element(BigInteger bigInteger) {
        super();
        // Accepts only values from 0 up to 2^239 - 1, so any accepted integer is already a reduced
        // field element.
        if (bigInteger == null || bigInteger.signum() < 0 || bigInteger.bitLength() > 239) {
            throw new IllegalArgumentException("x value invalid for SecT239FieldElement");
        }
        this.values = Nat.fromBigInteger64(239, bigInteger);
    }
}
