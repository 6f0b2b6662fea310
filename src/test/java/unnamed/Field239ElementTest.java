package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.util.Random;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.custom.sec.SecT239FieldElement;
import org.junit.Test;

public class Field239ElementTest {
    private static final String[] VALUES = {"1", "2", "7fffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
            "400000000000000000000000000000000000000000000000000000000000"};

    @Test
    public void operationsMatchTheLibrarysField() {
        Random random = new Random(239);
        BigInteger[] values = new BigInteger[VALUES.length + 3];
        for (int i = 0; i < values.length; i++) {
            values[i] = i < VALUES.length ? new BigInteger(VALUES[i], 16) : new BigInteger(239, random);
        }
        for (BigInteger a : values) {
            Field239Element x = new Field239Element(a);
            SecT239FieldElement rx = new SecT239FieldElement(a);
            assertEquals(a, x.toBigInteger());
            check(rx.square(), x.square());
            check(rx.invert(), x.invert());
            check(rx.sqrt(), x.sqrt());
            check(rx.halfTrace(), x.halfTrace());
            check(rx.squarePow(5), x.squarePow(5));
            check(rx.addOne(), x.addOne());
            assertEquals(rx.trace(), x.trace());
            assertEquals(rx.testBitZero(), x.testBitZero());
            for (BigInteger b : values) {
                Field239Element y = new Field239Element(b);
                SecT239FieldElement ry = new SecT239FieldElement(b);
                check(rx.add(ry), x.add(y));
                check(rx.subtract(ry), x.subtract(y));
                check(rx.multiply(ry), x.multiply(y));
                check(rx.divide(ry), x.divide(y));
                check(rx.squarePlusProduct(ry, rx), x.squarePlusProduct(y, x));
                check(rx.multiplyPlusProduct(ry, ry, rx), x.multiplyPlusProduct(y, y, x));
                check(rx.multiplyMinusProduct(ry, rx, rx), x.multiplyMinusProduct(y, x, x));
            }
        }
    }

    @Test
    public void zeroHasNoInverseAndWideValuesAreRejected() {
        Field239Element zero = new Field239Element(BigInteger.ZERO);
        assertEquals(true, zero.isZero());
        assertThrows(IllegalStateException.class, zero::invert);
        assertThrows(IllegalArgumentException.class, () -> new Field239Element(BigInteger.ONE.shiftLeft(239)));
    }

    private static void check(ECFieldElement expected, ECFieldElement actual) {
        assertEquals(expected.toBigInteger(), actual.toBigInteger());
    }
}
