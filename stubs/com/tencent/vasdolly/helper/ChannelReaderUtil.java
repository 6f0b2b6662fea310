// Stand-in for VasDolly's channel reader (Tencent's multi-channel packaging helper, served by no
// registry here): reads the channel that VasDolly wrote into the installed APK, under the ID
// 0x881155ff of the APK signing block (V2/V3-signed APKs), else from the ZIP comment's trailer of a
// V1-signed APK: the channel's UTF-8 bytes, their count (2 bytes, little-endian) and "ltlovezh".
package com.tencent.vasdolly.helper;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import unnamed.ApkSigningBlock;

public final class ChannelReaderUtil {
    private static final int CHANNEL_ID = 0x881155ff;
    private static final byte[] V1_MAGIC = "ltlovezh".getBytes(StandardCharsets.US_ASCII);

    private ChannelReaderUtil() {
    }

    /** The channel written into the installed APK, or null where none is written. */
    public static String getChannel(Context context) {
        try {
            File apk = new File(context.getApplicationInfo().sourceDir);
            byte[] value = ApkSigningBlock.value(apk, CHANNEL_ID);
            if (value != null) {
                return new String(value, StandardCharsets.UTF_8);
            }
            byte[] comment = ApkSigningBlock.comment(apk);
            int end = comment == null ? -1 : comment.length - V1_MAGIC.length;
            if (end < 2 || !ByteBuffer.wrap(comment, end, V1_MAGIC.length).equals(ByteBuffer.wrap(V1_MAGIC))) {
                return null;
            }
            int length = ByteBuffer.wrap(comment).order(ByteOrder.LITTLE_ENDIAN).getShort(end - 2) & 0xffff;
            if (length > end - 2) {
                return null;
            }
            return new String(comment, end - 2 - length, length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
