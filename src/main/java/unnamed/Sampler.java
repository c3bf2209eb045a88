package unnamed;

/**
 * Turns one block of coefficients into 8 x 8 samples: dequantisation, inverse DCT, level shift.
 */
final class Sampler {
    // COS[x * 8 + u]: the weight of frequency u at sample x, C(u) / 2 * cos((2x + 1) u pi / 16)
    private static final double[] COS = new double[64];

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                // C(0) is the square root of 1/2: COS[0] is about 0.354.
                COS[x * 8 + u] = (u == 0 ? Math.sqrt(0.5) : 1.0) * Math.cos((2 * x + 1) * u * Math.PI / 16) / 2;
            }
        }
    }

    // the block after the horizontal pass: work[v * 8 + x]
    private final double[] work = new double[64];

    // Writes the block's samples to out[row + y][col + x].
    final void writeBlock(DecodeContext context, LayerState layer, short[] block, byte[][] out, int row, int col) {
        int[] table = layer.lookup;
        for (int v = 0; v < 8; v++) {
            for (int x = 0; x < 8; x++) {
                double sum = 0;
                for (int u = 0; u < 8; u++) {
                    // Dequantises while summing; block and table are both in natural order, row v,
                    // column u.
                    sum += COS[x * 8 + u] * block[v * 8 + u] * table[v * 8 + u];
                }
                work[v * 8 + x] = sum;
            }
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                double sum = 0;
                for (int v = 0; v < 8; v++) {
                    sum += COS[y * 8 + v] * work[v * 8 + x];
                }
                // Level shift by 128, then clamped to 0 to 255: a sum of -140 gives 0.
                int sample = (int) Math.round(sum) + 128;
                out[row + y][col + x] = (byte) (sample < 0 ? 0 : sample > 255 ? 255 : sample);
            }
        }
    }
}
