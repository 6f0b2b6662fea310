package com.telmelio.ability.tracking.util;

import java.nio.charset.StandardCharsets;

public final class ByteLength {
    public static final ByteLength INSTANCE = new ByteLength();

    private ByteLength() {
    }

    /**
     * This counts code points: a character outside the BMP is 2 chars but 1 here.
     */
    public final int unicodeChars(String value) {
        int length = value.length();
        return value.codePointCount(0, length);
    }

    /**
     * For example, "é" is 1 char but 2 bytes.
     */
    public final int utf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }
}
