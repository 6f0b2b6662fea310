// Stand-in helper shared by the channel reader stand-ins (VasDolly's ChannelReaderUtil, the
// Kuaishou reader KuaishouChannelReader, the Hume reader HumeChannelReader; none served by a
// registry here): reads an APK file's ZIP comment and the ID-value pairs of its APK signing block,
// the block that ends with the magic "APK Sig Block 42" just before the ZIP central directory.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class ApkSigningBlock {
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    private ApkSigningBlock() {
    }

    /** The value stored under {@code id} in the signing block, or null where there is none. */
    public static byte[] value(File apk, int id) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            ByteBuffer tail = tail(file);
            int eocd = eocd(tail);
            if (eocd < 0) {
                return null;
            }
            long centralDirectory = tail.getInt(eocd + 16) & 0xffffffffL;
            if (centralDirectory < 32 || centralDirectory > file.length()) {
                return null;
            }
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            long size = footer.getLong(0);
            if (!java.util.Arrays.equals(magic, MAGIC) || size < 24 || size > centralDirectory - 8) {
                return null;
            }
            // The block: its size, the pairs (each a uint64 length, a uint32 id and the value),
            // its size again and the magic.
            ByteBuffer pairs = read(file, centralDirectory - size - 8, (int) size - 16);
            if (pairs.getLong() != size) {
                return null;
            }
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                if (pairId == id) {
                    byte[] value = new byte[(int) length - 4];
                    pairs.get(value);
                    return value;
                }
                pairs.position(pairs.position() + (int) length - 4);
            }
            return null;
        }
    }

    /** The ZIP comment of the file, or null where it is no ZIP file. */
    public static byte[] comment(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            ByteBuffer tail = tail(file);
            int eocd = eocd(tail);
            if (eocd < 0) {
                return null;
            }
            byte[] comment = new byte[tail.limit() - eocd - 22];
            tail.position(eocd + 22);
            tail.get(comment);
            return comment;
        }
    }

    // The last bytes of the file that can hold the end of central directory record (22 bytes and
    // a comment of at most 65535).
    private static ByteBuffer tail(RandomAccessFile file) throws IOException {
        long length = file.length();
        int size = (int) Math.min(length, 22 + 0xffff);
        return read(file, length - size, size);
    }

    // The offset in the tail of the end of central directory record whose comment runs to the end.
    private static int eocd(ByteBuffer tail) {
        for (int i = tail.limit() - 22; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50 && (tail.getShort(i + 20) & 0xffff) == tail.limit() - i - 22) {
                return i;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
