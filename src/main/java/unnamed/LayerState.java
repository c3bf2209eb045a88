/*
 * Per-component state for ImageDecoder: block layout per MCU, clipped counts for the last MCU
 * column and row, output plane, and activity flag.
 */
package unnamed;

final class LayerState {

    int offset;
    int blocksDown;
    int blocksAcross;
    int mcuWidth;
    int blockSize;
    boolean active;
    int blockCount;
    int quantStep;
    int startX;
    int lastBlocksAcross;
    int lastBlocksDown;
    int lastCol;
    int[] lookup;
    int bitPos;
    int bitCount;
    int[] coefficients = new int[64];
    int stride;
    int plane;
    int index;
    int fullRowCount;
}
