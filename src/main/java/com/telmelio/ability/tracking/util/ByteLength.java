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
        value.getClass();
        int length = value.length();
        return value.codePointCount(0, length);
    }

    /**
     * For example, "é" is 1 char but 2 bytes.
     */
    public final int utf8Bytes(String value) {
        value.getClass();
        Charset charset = StandardCharsets.UTF_8;
        charset.getClass();
        byte[] bytes = value.getBytes(charset);
        bytes.getClass();
        return bytes.length;
    }
}
