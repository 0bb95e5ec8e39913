/*
 * Encodes text with Qr.svg and reads the SVG back module by module, checking the symbol the way a
 * QR reader would. decode rebuilds the 21×21 grid from the path runs, verifies finders, timing
 * lines, the dark module and both format copies with their BCH check, then unmasks and collects
 * codewords in zigzag order. It then confirms the Reed-Solomon syndromes are zero and parses the
 * optional ECI header, byte-mode indicator, length and data. bits reads MSB-first fields and times
 * multiplies in GF(256).
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reads Qr.svg's output back as a QR decoder would: layout, format, Reed-Solomon and data. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {
    @Test
    public void shortTextMakesAValidVersionOneCode() {
        assertEquals("HELLO dalnevia", decode(Qr.svg("HELLO dalnevia", false), false));
    }

    @Test
    public void utf8TextCarriesItsEciHeader() {
        assertEquals("Größe ✓", decode(Qr.svg("Größe ✓", true), true));
    }

    /** Decodes a version 1 symbol; checks finders, timing, both format copies and the ECC. */
    private static String decode(String svg, boolean eci) {
        Matcher box = Pattern.compile("viewBox='0 0 (\\d+) \\d+'").matcher(svg);
        assertTrue(box.find());
        int size = Integer.parseInt(box.group(1));
        // 21 modules per side is version 1, the only size decode handles.
        assertEquals(21, size);
        boolean[][] dark = new boolean[size][size];
        // Each dark run is a one-module-tall path "M x y h w v1 h-w z"; all w modules from x on
        // row y are marked.
        Matcher run = Pattern.compile("M(\\d+) (\\d+)h(\\d+)v1h-(\\d+)z").matcher(svg);
        while (run.find()) {
            int x = Integer.parseInt(run.group(1)), y = Integer.parseInt(run.group(2));
            for (int i = 0; i < Integer.parseInt(run.group(3)); i++) dark[y][x + i] = true;
        }
        for (int[] corner : new int[][] {{0, 0}, {size - 7, 0}, {0, size - 7}})
            for (int dy = 0; dy < 7; dy++)
                for (int dx = 0; dx < 7; dx++) {
                    // Chebyshev distance from the finder centre; every module is dark except ring
                    // 2, giving the 7×7 pattern with its light ring.
                    int ring = Math.max(Math.abs(dx - 3), Math.abs(dy - 3));
                    assertEquals(ring != 2, dark[corner[1] + dy][corner[0] + dx]);
                }
        for (int i = 8; i < size - 8; i++) {
            // Timing lines run along row and column 6 between the finders, dark on even indices.
            assertEquals(i % 2 == 0, dark[6][i]);
            assertEquals(i % 2 == 0, dark[i][6]);
        }
        assertTrue(dark[size - 8][8]);

        int first = 0, second = 0;
        for (int i = 0; i < 15; i++) {
            // First format copy, read around the top-left finder while stepping over the timing
            // row and column at index 6.
            int x = i < 6 ? 8 : i == 6 ? 8 : i == 7 ? 8 : i == 8 ? 7 : 14 - i;
            int y = i < 6 ? i : i == 6 ? 7 : 8;
            first |= (dark[y][x] ? 1 : 0) << i;
            // Second copy, split between row 8 at the top right for bits 0–7 and column 8 at the
            // bottom left for the rest.
            second |= (i < 8 ? dark[8][size - 1 - i] : dark[size - 15 + i][8]) ? 1 << i : 0;
        }
        assertEquals(first, second);
        // Removes the standard format mask, keeps the top 5 data bits, and recomputes the 10-bit
        // BCH remainder with generator 0x537 to compare against the whole word.
        int format = first ^ 0x5412, data = format >> 10, rem = data;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >> 9) * 0x537);
        assertEquals(format, data << 10 | rem);
        assertEquals("level L", 1, data >> 3);
        int mask = data & 7;

        byte[] words = new byte[26];
        int bit = 0;
        // Column pairs are read right to left, shifting past the vertical timing column at 6, with
        // the direction alternating up and down per pair.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < size; vert++)
                for (int j = 0; j < 2; j++) {
                    int x = right - j, y = ((right + 1) & 2) == 0 ? size - 1 - vert : vert;
                    // Skips finder, separator and format areas in three corners and both timing
                    // lines, leaving only data modules.
                    if (x < 9 && y < 9 || x >= size - 8 && y < 9 || x < 9 && y >= size - 8 || x == 6 || y == 6)
                        continue;
                    boolean flip;
                    switch (mask) {
                        case 0: flip = (x + y) % 2 == 0; break;
                        case 1: flip = y % 2 == 0; break;
                        case 2: flip = x % 3 == 0; break;
                        case 3: flip = (x + y) % 3 == 0; break;
                        case 4: flip = (x / 3 + y / 2) % 2 == 0; break;
                        case 5: flip = x * y % 2 + x * y % 3 == 0; break;
                        case 6: flip = (x * y % 2 + x * y % 3) % 2 == 0; break;
                        default: flip = ((x + y) % 2 + x * y % 3) % 2 == 0;
                    }
                    // A module holds a 1 when its colour differs from the mask; bits beyond the
                    // 208 of 26 codewords are remainder and are ignored.
                    if (bit < 208 && dark[y][x] != flip) words[bit >> 3] |= 0x80 >> (bit & 7);
                    bit++;
                }
        }
        assertEquals("all 26 codewords placed", 208, bit);

        // A codeword block is valid when it vanishes at the 7 roots α^0..α^6 of the generator.
        for (int root = 0, alpha = 1; root < 7; root++, alpha = times(alpha, 2)) {
            int sum = 0;
            // Horner evaluation of the codeword polynomial at alpha; any nonzero syndrome means a
            // damaged or wrongly placed codeword.
            for (byte word : words) sum = times(sum, alpha) ^ (word & 0xff);
            assertEquals("syndrome " + root, 0, sum);
        }

        int at = 0;
        if (eci) {
            // The 12-bit ECI header precedes the mode indicator only for the UTF-8 case.
            assertEquals(0x71a, bits(words, at, 12));
            at += 12;
        }
        assertEquals("byte mode", 4, bits(words, at, 4));
        // In version 1 byte mode the character count field is 8 bits, and the data bytes follow
        // it.
        int length = bits(words, at + 4, 8);
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) text[i] = (byte) bits(words, at + 12 + 8 * i, 8);
        return new String(text, eci ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    private static int bits(byte[] words, int from, int count) {
        int value = 0;
        for (int i = from; i < from + count; i++) value = value << 1 | (words[i >> 3] >> (7 - (i & 7)) & 1);
        return value;
    }

    private static int times(int a, int b) {
        int product = 0;
        // Shift-and-add multiplication over b's bits from the top, reducing by 0x11d whenever the
        // product overflows 8 bits.
        for (int i = 7; i >= 0; i--) product = (product << 1) ^ ((product >>> 7) * 0x11d) ^ ((b >>> i) & 1) * a;
        return product;
    }
}
