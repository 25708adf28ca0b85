/*
 * Stand-in for Twitter's REST API (helper of TwitterApiServer): writes the small solid-colour PNG that stands for an
 * image nobody uploaded (a default profile image, a video's preview) and reads the type and pixel size of uploads.
 */
package standin.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Images {

    static byte[] solidPng(int rgb, int width, int height) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                rows.write(rgb >> 16 & 255);
                rows.write(rgb >> 8 & 255);
                rows.write(rgb & 255);
            }
        }
        try {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
            rows.writeTo(deflater);
            deflater.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
            chunk(png, "IDAT", packed.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** image/png, image/jpeg, image/gif or video/mp4 by the leading bytes, else null. */
    static String mimeType(byte[] b) {
        if (b.length > 24 && (b[0] & 255) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        } else if (b.length > 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8) {
            return "image/jpeg";
        } else if (b.length > 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        } else if (b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            return "video/mp4";
        }
        return null;
    }

    /** {width, height} read from the image header; a video or an unreadable header gives 1280x720. */
    static int[] size(byte[] b, String mimeType) {
        if (mimeType.equals("image/png")) {
            return new int[]{ByteBuffer.wrap(b, 16, 4).getInt(), ByteBuffer.wrap(b, 20, 4).getInt()};
        } else if (mimeType.equals("image/gif")) {
            return new int[]{(b[6] & 255) | (b[7] & 255) << 8, (b[8] & 255) | (b[9] & 255) << 8};
        } else if (mimeType.equals("image/jpeg")) {
            for (int i = 2; i + 8 < b.length && (b[i] & 255) == 0xFF; i += 2 + u16(b, i + 2)) {
                int marker = b[i + 1] & 255;
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    return new int[]{u16(b, i + 7), u16(b, i + 5)};
                }
            }
        }
        // A video always gets this size here, unlike Twitter, which reports the video's own width
        // and height in its sizes and aspect_ratio.
        return new int[]{1280, 720};
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 255) << 8 | (b[at + 1] & 255);
    }
}
