/*
 * Converts an 800×1200 ARGB pixel array into one label command string: a header, the whole image
 * as a hex-encoded one-bit bitmap, and a trailer with the copy count. A wrong size or copy count
 * throws before any encoding.
 */
package de.zaltenia.app;

public final class LabelCodec {
    private LabelCodec() {
    }

    public static String encode(int[] pixels, int width, int height, int copies) {
        if (width != 800 || height != 1200 || pixels.length != width * height) {
            throw new IllegalArgumentException("Falsches Etikettenformat.");
        }
        if (copies < 1 || copies > 999) {
            throw new IllegalArgumentException("Exemplare müssen zwischen 1 und 999 liegen.");
        }

        final int bytesPerRow = width / 8;
        final char[] hex = "0123456789ABCDEF".toCharArray();
        StringBuilder bitmap = new StringBuilder(bytesPerRow * height * 2);
        // Each row packs into 800/8 = 100 bytes, so the bitmap is 120000 bytes (given twice in the
        // header) and 240000 hex characters; 240100 leaves room for the header and trailer.
        StringBuilder label = new StringBuilder(240100)
                .append("^XA^PW800^LL1200^LH0,0^FO0,0^GFA,")
                .append(bytesPerRow * height)
                .append(',')
                .append(bytesPerRow * height)
                .append(',')
                .append(bytesPerRow)
                .append(',');
        for (int y = 0; y < height; y++) {
            for (int byteX = 0; byteX < bytesPerRow; byteX++) {
                // Dark pixels become set bits, eight per byte, most significant bit first.
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int argb = pixels[y * width + byteX * 8 + bit];
                    // Alpha is ignored; a red+green+blue sum below 384 means an average channel
                    // under 128, so (127,127,127) sums to 381 and is set, while (128,128,128) sums
                    // to 384 and stays blank.
                    int luminance = ((argb >> 16) & 0xff)
                            + ((argb >> 8) & 0xff)
                            + (argb & 0xff);
                    if (luminance < 384) {
                        value |= 1 << (7 - bit);
                    }
                }
                bitmap.append(hex[value >> 4]).append(hex[value & 0x0f]);
            }
        }
        return label
                .append(bitmap)
                .append("^FS^PQ")
                .append(copies)
                .append(",0,1,N^XZ")
                .toString();
    }
}
