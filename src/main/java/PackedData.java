import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class PackedData {

    /**
     * The data must hold at least a 4-byte int, which is read first; a short read is ignored and
     * leaves the fields partly set.
     */
    public PackedData(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            chunkType = dis.readInt();
            payload = new byte[data.length - 4];
            dis.readFully(payload);
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes one byte per pixel, 0 where the pixel is 0xFF00FF (magenta) and 255 everywhere else.
     * The four-byte header lands in chunkType when this is read back.
     */
    public static PackedData pack(int[] pixels) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // "tRNS" chunk type
        dos.writeInt(0x74524E53);
        for (int i = 0; i < pixels.length; i++) {
            dos.writeByte(pixels[i] == 16711935 ? 0 : 255);
        }
        return new PackedData(baos.toByteArray());
    }

    int chunkType;
    byte[] payload;
}
