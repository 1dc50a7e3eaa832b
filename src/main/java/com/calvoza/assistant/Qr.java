/*
 * Turns a string into a QR Code matrix and optionally a bitmap. encode picks the smallest of
 * versions 1–5 at level L that fits the UTF-8 bytes, then packs mode, length, data and padding
 * into codewords. rsEc appends Reed-Solomon check codewords. The modules are placed around the
 * function patterns marked in a parallel fn grid. Each of the 8 masks is tried with its format
 * bits, and the one with the lowest penalty wins. bitmap scales the chosen matrix into ARGB
 * pixels.
 */
package com.calvoza.assistant;

import android.graphics.Bitmap;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Minimal on-device QR Code generator: byte-mode output with Reed-Solomon
 * error correction. Capacity is limited to version 5 at ECC level L
 * (106 bytes).
 */
final class Qr {

    private Qr() {}

    /** GF(256) exp/log tables for Reed-Solomon (primitive polynomial 0x11d). */
    private static final int[] EXP = new int[512];
    /**
     * EXP is twice 255 long, so LOG[a]+LOG[b] (at most 508) indexes it with no mod 255.
     */
    private static final int[] LOG = new int[256];
    static {
        int v = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = v; LOG[v] = i;
            // Doubling in GF(256): past 8 bits, XOR by the polynomial folds v back below 256.
            v <<= 1; if ((v & 0x100) != 0) v ^= 0x11d;
        }
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    private static int mul(int a, int b) {
        // Zero has no logarithm, so it is handled before the table lookup.
        return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
    }

    private static int[] rsEc(int[] data, int ecLen) {
        int[] gen = new int[ecLen + 1];
        gen[0] = 1;
        // Builds the generator as the product of (x + α^i) for i from 0 to ecLen-1, with gen[j] as
        // the x^j coefficient. j runs downward so gen[j-1] is still the old value.
        for (int i = 0; i < ecLen; i++) {
            for (int j = ecLen; j >= 0; j--) {
                int v = gen[j];
                gen[j] = mul(v, EXP[i]) ^ (j > 0 ? gen[j - 1] : 0);
            }
        }
        int[] res = new int[ecLen];
        // Long division of data·x^ecLen by the generator. res holds the running remainder, highest
        // degree first, and is returned as the EC codewords.
        for (int d : data) {
            int factor = d ^ res[0];
            System.arraycopy(res, 1, res, 0, ecLen - 1);
            res[ecLen - 1] = 0;
            for (int j = 0; j < ecLen; j++) res[j] ^= mul(gen[ecLen - 1 - j], factor);
        }
        return res;
    }

    // --- bit writer ---
    private static void put(int[] buf, int[] idx, int val, int n) {
        // Writes n bits of val most-significant first; idx is a one-element array so the cursor
        // advances for the caller too.
        for (int i = n - 1; i >= 0; i--) buf[idx[0]++] = (val >>> i) & 1;
    }

    /**
     * The 2 bytes reserved below cover the 4-bit mode, the 8-bit count and the terminator; e.g. 20
     * bytes fail v1 (17) and fit v2 (32), giving a 25×25 grid.
     */
    private static final int[] DATA_CW = {19, 34, 55, 80, 108}; // level L, per version 1-5
    private static final int[] EC_CW = {7, 10, 15, 20, 26};

    static final int MAX_BYTES = 106; // v5-L byte capacity

    /** @return boolean matrix (true = dark), or null if text too long. */
    static boolean[][] encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int version = 0;
        for (int v = 1; v <= 5; v++) {
            // leave room for mode(4) + count(8 for v1-9)
            if (bytes.length <= DATA_CW[v - 1] - 2) { version = v; break; }
        }
        if (version == 0) return null;
        int dataCw = DATA_CW[version - 1], ecCw = EC_CW[version - 1];

        // The extra 16 slots are slack beyond the codeword capacity.
        int[] dataBits = new int[dataCw * 8 + 16];
        int[] idx = {0};
        // 0100 is byte mode; the length uses 8 bits, which holds for versions up to 9.
        put(dataBits, idx, 0b0100, 4);
        put(dataBits, idx, bytes.length, 8);
        for (byte b : bytes) put(dataBits, idx, b & 0xFF, 8);
        // Terminator of up to 4 zeros, shortened when less room is left.
        put(dataBits, idx, 0, Math.min(4, dataCw * 8 - idx[0]));
        while (idx[0] % 8 != 0) put(dataBits, idx, 0, 1);
        int[] cw = new int[dataCw];
        for (int i = 0; i < idx[0] / 8; i++) {
            int v = 0;
            for (int j = 0; j < 8; j++) v = (v << 1) | dataBits[i * 8 + j];
            cw[i] = v;
        }
        // Fills the unused codewords with alternating 0xEC and 0x11.
        for (int i = idx[0] / 8, pad = 0; i < dataCw; i++, pad++)
            cw[i] = (pad % 2 == 0) ? 0xEC : 0x11;

        int[] ec = rsEc(cw, ecCw);
        int[] all = new int[dataCw + ecCw];
        System.arraycopy(cw, 0, all, 0, dataCw);
        System.arraycopy(ec, 0, all, dataCw, ecCw);

        int size = 17 + 4 * version;
        boolean[][] fn = (boolean[][]) Array.newInstance(boolean.class, size, size);   // function-pattern mask
        boolean[][] m = (boolean[][]) Array.newInstance(boolean.class, size, size);

        // timing patterns, finders and (from version 2) the alignment pattern
        for (int i = 0; i < size; i++) { set(m, fn, 6, i, i % 2 == 0); set(m, fn, i, 6, i % 2 == 0); }
        // Drawn after the full timing lines, so the finders and their separators overwrite where
        // the timing crosses them.
        finder(m, fn, 3, 3, size);
        finder(m, fn, size - 4, 3, size);
        finder(m, fn, 3, size - 4, size);
        if (version >= 2) {
            // Single alignment pattern centred 7 modules in from the bottom-right corner, dark
            // except for the distance-1 ring.
            int ap = size - 7;
            for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++)
                set(m, fn, ap + dx, ap + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
        }
        // Marks the format-info cells in fn so the data placement skips them; their values are
        // rewritten for each mask later.
        formatBits(m, fn, size, 0, true); // reserve format area + dark module
        set(m, fn, 8, size - 8, true);

        // place codewords (zigzag)
        int bit = 0, total = all.length * 8;
        // Two-column strips from the right; column 6 holds timing, so the strip at 6 is moved to
        // 5.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Direction alternates per strip: for size 21, right 20 goes up and right 18
                    // goes down.
                    boolean up = ((right + 1) & 2) == 0;
                    int y = up ? size - 1 - vert : vert;
                    // Bits left over after all codewords stay light.
                    if (fn[y][x] || bit >= total) continue;
                    m[y][x] = ((all[bit >>> 3] >>> (7 - (bit & 7))) & 1) != 0;
                    bit++;
                }
            }
        }

        // pick best mask by penalty
        int bestPen = Integer.MAX_VALUE; boolean[][] best = null;
        for (int mk = 0; mk < 8; mk++) {
            boolean[][] t = (boolean[][]) Array.newInstance(boolean.class, size, size);
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++)
                t[y][x] = m[y][x] ^ (!fn[y][x] && maskBit(mk, x, y));
            // A throwaway fn keeps the real mask grid unchanged while the format bits for mask mk
            // are written.
            formatBits(t, (boolean[][]) Array.newInstance(boolean.class, size, size), size, mk, false);
            int pen = penalty(t, size);
            // Strict < keeps the lowest mask number on ties.
            if (pen < bestPen) { bestPen = pen; best = t; }
        }
        return best;
    }

    private static void set(boolean[][] m, boolean[][] fn, int x, int y, boolean dark) {
        // Clips to the grid, which lets finder rings run off the edges.
        if (x < 0 || y < 0 || y >= m.length || x >= m.length) return;
        m[y][x] = dark; fn[y][x] = true;
    }

    private static void finder(boolean[][] m, boolean[][] fn, int cx, int cy, int size) {
        // Chebyshev distance 0–1 is dark, 2 light, 3 dark, and 4 a light separator.
        for (int dy = -4; dy <= 4; dy++) for (int dx = -4; dx <= 4; dx++) {
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            set(m, fn, cx + dx, cy + dy, d != 2 && d != 4); // includes separator via d==4 ring
        }
    }

    private static boolean maskBit(int mask, int x, int y) {
        switch (mask) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return (x / 3 + y / 2) % 2 == 0;
            case 5: return x * y % 2 + x * y % 3 == 0;
            case 6: return (x * y % 2 + x * y % 3) % 2 == 0;
            default: return ((x + y) % 2 + x * y % 3) % 2 == 0;
        }
    }

    private static boolean bit(int val, int i) { return ((val >>> i) & 1) != 0; }

    /** BCH(15,5)-protected format info for ECC-L (01) with the given mask. */
    private static void formatBits(boolean[][] m, boolean[][] fn, int size, int mask, boolean reserve) {
        int data = (0b01 << 3) | mask, rem = data;
        // Computes the 10-bit BCH remainder of the 5 data bits; the result is then XORed with a
        // fixed constant.
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int bits = ((data << 10) | rem) ^ 0x5412;
        for (int i = 0; i <= 5; i++) set(m, fn, 8, i, bit(bits, i));
        set(m, fn, 8, 7, bit(bits, 6));
        set(m, fn, 8, 8, bit(bits, 7));
        set(m, fn, 7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) set(m, fn, 14 - i, 8, bit(bits, i));
        // The second copy of the format bits, split between the bottom-left and top-right areas.
        for (int i = 0; i < 8; i++) set(m, fn, size - 1 - i, 8, bit(bits, i));
        for (int i = 8; i < 15; i++) set(m, fn, 8, size - 15 + i, bit(bits, i));
        set(m, fn, 8, size - 8, true); // dark module
    }

    private static int penalty(boolean[][] m, int size) {
        int pen = 0;
        // Runs of 5 equal modules score 3, and each further module scores 1 more.
        for (int dir = 0; dir < 2; dir++) { // 0 = rows, 1 = columns
            for (int i = 0; i < size; i++) {
                int run = 1; StringBuilder sb = new StringBuilder();
                for (int j = 0; j < size; j++) {
                    boolean cur = dir == 0 ? m[i][j] : m[j][i];
                    sb.append(cur ? '1' : '0');
                    if (j > 0) {
                        boolean prev = dir == 0 ? m[i][j - 1] : m[j - 1][i];
                        if (cur == prev) { run++; if (run == 5) pen += 3; else if (run > 5) pen++; }
                        else run = 1;
                    }
                }
                String s = sb.toString();
                // Each finder-like 1:1:3:1:1 pattern with 4 light modules on one side scores 40;
                // at++ also counts overlapping matches.
                for (String p : new String[]{"10111010000", "00001011101"}) {
                    int at = 0; while ((at = s.indexOf(p, at)) >= 0) { pen += 40; at++; }
                }
            }
        }
        int dark = 0;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            if (m[y][x]) dark++;
            // Each 2×2 same-colour block scores 3, and overlapping blocks count separately.
            if (x < size - 1 && y < size - 1 && m[y][x] == m[y][x + 1]
                    && m[y][x] == m[y + 1][x] && m[y][x] == m[y + 1][x + 1]) pen += 3;
        }
        // Scores 10 for each further 5% that dark modules stray from half. For 441 modules and 150
        // dark: (1410+440)/441-1 = 3, so 30 points.
        int k = (Math.abs(dark * 20 - size * size * 10) + size * size - 1) / (size * size) - 1;
        return pen + Math.max(k, 0) * 10;
    }

    /** Renders to a bitmap with a 4-module quiet zone. */
    static Bitmap bitmap(String text, int pixels) {
        // The requested size is clamped to 64..1024 pixels.
        int target = Math.max(64, Math.min(1024, pixels));
        boolean[][] m = encode(text);
        if (m == null) return null;
        int n = m.length, total = n + 8;
        // Whole pixels per module, at least 2. For 300 requested and a size 21 grid plus 8 quiet
        // modules, s = 10 and the bitmap is 290 pixels square.
        int s = Math.max(2, target / total);
        int dim = total * s;
        int[] px = new int[dim * dim];
        Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) if (m[y][x])
            for (int i = 0; i < s; i++) for (int j = 0; j < s; j++)
                px[((y + 4) * s + i) * dim + (x + 4) * s + j] = 0xFF000000;
        return Bitmap.createBitmap(px, dim, dim, Bitmap.Config.ARGB_8888);
    }
}
