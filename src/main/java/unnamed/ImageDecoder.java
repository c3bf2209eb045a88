/*
 * Writes one MCU row of decoded blocks into per-plane output arrays. For each pass and MCU column,
 * decodeBlocks resets the work blocks from a zero template, lets the transformer fill them, and
 * gives each active layer's blocks to the sampler, clipping at the last column and row. It then
 * advances the row, recomputes passCount through updateStep, and returns 3, or calls finish and
 * returns 4 after the last row. passCount starts at 0, so a row decoded before it is set writes
 * nothing.
 */
package unnamed;

final class ImageDecoder {

    /**
     * Ten work blocks of 64 values, plus the block at index 10, which is never written here and is
     * copied over the used work blocks before each MCU.
     */
    private final short[][] buffers = new short[11][64];
    int passCount;

    ImageDecoder() {
    }

    final int decodeBlocks(DecodeContext context, byte[][][] output) {
        int colLimit = context.mcuColumns - 1;
        int rowLimit = context.mcuRows - 1;
        short[][] work = buffers;
        short[] zeroBlock = work[10];
        int blockCount = context.blockCount;
        int layerCount = context.componentCount;
        int passes = passCount;
        int mcuRow = context.mcuRow;
        Sampler sampler = context.sampler;
        Transformer transformer = context.transformer;
        LayerState[] layers = context.components;

        for (int pass = 0; pass < passes; pass++) {
            for (int col = 0; col <= colLimit; col++) {
                for (int i = 0; i < blockCount; i++) {
                    System.arraycopy(zeroBlock, 0, work[i], 0, 64);
                }

                transformer.decodeMcu(context, work);
                int layerIdx = 0;
                for (int l = 0; l < layerCount; l++) {
                    LayerState layer = layers[l];
                    int lastBlocksDown = layer.lastBlocksDown;
                    int blockSize = layer.blockSize;
                    int blocksAcross = layer.blocksAcross;
                    int blocksDown = layer.blocksDown;
                    if (!layer.active) {
                        // Skipped layers still advance layerIdx by their block count, so later
                        // layers read their own blocks.
                        layerIdx += layer.blockCount;
                        continue;
                    }

                    // The last column writes only lastBlocksAcross blocks across.
                    int usedCols = col < colLimit ? blocksAcross : layer.lastBlocksAcross;
                    byte[][] out = output[layer.plane];
                    // Each pass starts one block height lower; for example, pass 2 with blockSize
                    // 8 starts at row 16.
                    int rowBase = pass * blockSize;
                    int columnBase = col * layer.mcuWidth;
                    for (int r = 0; r < blocksDown; r++) {
                        // On the last MCU row, only block rows below lastBlocksDown are written,
                        // which cuts off padding past the image edge.
                        if (mcuRow < rowLimit || pass + r < lastBlocksDown) {
                            int column = columnBase;
                            for (int c = 0; c < usedCols; c++) {
                                sampler.writeBlock(context, layer, work[layerIdx + c], out, rowBase, column);
                                column += blockSize;
                            }
                        }
                        layerIdx += blocksAcross;
                        rowBase += blockSize;
                    }
                }
            }
        }

        context.decodedRows++;

        if (++context.mcuRow < context.mcuRows) {
            updateStep(context);
            return 3;
        }
        context.finish();
        return 4;
    }

    final void updateStep(DecodeContext context) {
        // With several components there is always one pass per MCU row; a single component uses
        // fullRowCount passes, or lastBlocksDown on the last row.
        if (context.componentCount > 1) {
            passCount = 1;
            return;
        }

        if (context.mcuRow < context.mcuRows - 1) {
            LayerState layer = context.components[0];
            passCount = layer.fullRowCount;
        } else {
            LayerState layer = context.components[0];
            passCount = layer.lastBlocksDown;
        }
    }
}
