// Stand-in web sites: generated cover, avatar and character pictures for the image hosts, written
// as PNG bytes by hand (no AWT), one colour pattern per seed.
package sites;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Images {
    private Images() {
    }

    /** A width x height RGB PNG whose two colours and stripe depend on the seed. */
    public static byte[] png(String seed, int width, int height) {
        int h = seed == null ? 0 : seed.hashCode();
        int r1 = (h & 0xff), g1 = (h >> 8) & 0xff, b1 = (h >> 16) & 0xff;
        int r2 = 255 - r1, g2 = 255 - g1, b2 = 255 - b1;
        int band = 4 + ((h >>> 24) % 12);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    boolean first = ((x + y) / band) % 2 == 0;
                    raw.write(first ? r1 : r2);
                    raw.write(first ? g1 : g2);
                    raw.write(first ? b1 : b2);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream dz = new DeflaterOutputStream(z);
            dz.write(raw.toByteArray());
            dz.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            // Width and height go into the header unchecked, while PNG treats a zero width or
            // height as invalid, so a zero or negative size gives bytes that PNG decoders reject
            // instead of an error here.
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8); // bit depth
            d.writeByte(2); // colour type RGB
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
