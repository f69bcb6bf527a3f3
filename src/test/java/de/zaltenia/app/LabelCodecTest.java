/*
 * Checks the label encoder: 800×1200 ARGB pixels become a label string whose graphic field holds
 * one bit per pixel, with dark pixels set, written as hex and followed by the copy count; bad
 * sizes and bad copy counts are rejected.
 */
package de.zaltenia.app;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LabelCodecTest {
    private static int[] white() {
        int[] pixels = new int[800 * 1200];
        Arrays.fill(pixels, 0xffffffff);
        return pixels;
    }

    @Test public void darkPixelsBecomeSetBitsAndAlphaIsIgnored() {
        int[] pixels = white();
        // Grey 127 counts as dark and grey 128 as light, and pixel 2 is black with zero alpha, so
        // the first nibble is 1010, hex A.
        pixels[0] = 0xff7f7f7f;
        pixels[1] = 0xff808080;
        pixels[2] = 0x00000000;
        pixels[800 * 1200 - 1] = 0xff000000;
        String label = LabelCodec.encode(pixels, 800, 1200, 1);
        assertTrue(label.startsWith("^XA^PW800^LL1200^LH0,0^FO0,0^GFA,120000,120000,100,A000"));
        assertTrue(label.endsWith("0001^FS^PQ1,0,1,N^XZ"));
    }

    @Test public void wrongSizeOrCopyCountThrows() {
        assertThrows(IllegalArgumentException.class, () -> LabelCodec.encode(new int[800 * 1199], 800, 1199, 1));
        assertThrows(IllegalArgumentException.class, () -> LabelCodec.encode(new int[10], 800, 1200, 1));
        assertThrows(IllegalArgumentException.class, () -> LabelCodec.encode(white(), 800, 1200, 0));
        assertThrows(IllegalArgumentException.class, () -> LabelCodec.encode(white(), 800, 1200, 1000));
    }
}
