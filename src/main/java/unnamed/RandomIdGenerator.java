package unnamed;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public final class RandomIdGenerator {
    /**
     * Builds a 22-character URL-safe Base64 id from a random UUID, with the high bits
     * of the first byte replaced by a fixed flag (the original first byte is kept as
     * an extra trailing byte).
     */
    public static String newRandomId() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16 + 1]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        byte[] bytes = byteBuffer.array();
        // Copy before byte 0 is overwritten, so the original high nibble survives in the trailing
        // byte.
        bytes[16] = bytes[0];
        bytes[0] = (byte) (versionFlag | (bytes[0] & versionMask));
        // 17 bytes encode to 23 characters; keeping 22 drops only byte 16's low nibble, which byte
        // 0 still holds.
        return new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), Charset.defaultCharset()).substring(0, 22);
    }

    public static final byte versionFlag = Byte.parseByte("01110000", 2);
    public static final byte versionMask = Byte.parseByte("00001111", 2);
}
