package com.telmelio.ability.tracking.util;

import java.nio.charset.Charset;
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
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = value.getBytes(charset);
        return bytes.length;
    }
}
