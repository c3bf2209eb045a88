/*
 * Parses a JPEG's headers up to its first scan header, then holds the state that decoding that
 * scan reads and advances. The constructor walks the marker segments after the start-of-image
 * marker. It keeps the 8-bit quantisation tables, hands Huffman tables to the Transformer, records
 * the frame's size and components, and rejects other frame types. At the scan header it calls
 * startScan, which builds one LayerState per scan component and works out the MCU grid. When the
 * constructor returns, position points at the first byte of entropy-coded data, where
 * Transformer.bit starts reading.
 */
package unnamed;

/**
 * A baseline (Huffman, 8-bit) JPEG with one scan, read up to the scan's data: the sizes and
 * component layers that ImageDecoder reads, and the read position in the entropy-coded data.
 */
final class DecodeContext {
    DecodeContext(byte[] jpeg) {
        data = jpeg;
        if (jpeg.length < 2 || u8(0) != 0xFF || u8(1) != 0xD8) {
            throw new IllegalArgumentException("not a JPEG: no start of image marker");
        }
        // Tables are indexed by the low two bits of their id. They are looked up only when the
        // scan starts, so they may come before or after the frame header.
        int[][] tables = new int[4][];
        // per frame component: id, horizontal and vertical sampling factor, quantisation table
        int[][] frame = null;
        position = 2;
        while (true) {
            // A segment needs at least four bytes: the 0xFF, the marker and a two-byte length.
            if (position + 4 > data.length) {
                throw new IllegalArgumentException("not a JPEG: the data ends before the scan");
            }
            if (u8(position) != 0xFF) {
                throw new IllegalArgumentException("not a JPEG: no marker at byte " + position);
            }
            int marker = u8(position + 1);
            int segment = position + 4;
            // The length field counts itself but not the marker bytes, so a length of 67 at
            // position 20 ends the segment at 20 + 2 + 67 = 89.
            int end = position + 2 + u16(position + 2);
            if (end > data.length) {
                throw new IllegalArgumentException("not a JPEG: a segment runs past the end of the data");
            }
            if (marker == 0xDB) {
                // quantisation tables, stored in natural order
                for (; segment < end; segment += 65) {
                    if (u8(segment) >> 4 != 0) {
                        throw new IllegalArgumentException("not a baseline JPEG: 16-bit quantisation table");
                    }
                    int[] table = new int[64];
                    for (int i = 0; i < 64; i++) {
                        // Values arrive in zigzag order and are stored in natural order, so
                        // Sampler can index a table as v * 8 + u next to the coefficients.
                        table[Transformer.ZIGZAG[i]] = u8(segment + 1 + i);
                    }
                    tables[u8(segment) & 3] = table;
                }
            } else if (marker == 0xC4) {
                transformer.defineTables(data, segment, end);
            } else if (marker == 0xC0 || marker == 0xC1) {
                if (u8(segment) != 8) {
                    throw new IllegalArgumentException("not a baseline JPEG: " + u8(segment) + "-bit samples");
                }
                height = u16(segment + 1);
                width = u16(segment + 3);
                frame = new int[u8(segment + 5)][];
                for (int i = 0; i < frame.length; i++) {
                    int at = segment + 6 + i * 3;
                    // The second byte packs the horizontal sampling factor in its high nibble and
                    // the vertical one in its low nibble.
                    frame[i] = new int[] {u8(at), u8(at + 1) >> 4, u8(at + 1) & 15, u8(at + 2) & 3};
                }
            } else if (marker >= 0xC2 && marker <= 0xCF && marker != 0xC8 && marker != 0xCC) {
                throw new IllegalArgumentException("not a baseline JPEG: frame marker " + Integer.toHexString(marker));
            } else if (marker == 0xDA) {
                if (frame == null) {
                    throw new IllegalArgumentException("not a JPEG: a scan before the frame header");
                }
                startScan(frame, tables, segment);
                // This leaves position at the first byte of scan data, past the scan header.
                position = end;
                return;
            }
            // Any other segment, such as application data or a comment, is skipped by its length.
            position = end;
        }
    }

    // Fills the layers of the scan's components and the MCU grid, as ImageDecoder reads them.
    private void startScan(int[][] frame, int[][] tables, int segment) {
        // The maxima come from every frame component, not only those in the scan, because sampling
        // factors are relative to the whole frame.
        int hMax = 1;
        int vMax = 1;
        for (int i = 0; i < frame.length; i++) {
            hMax = Math.max(hMax, frame[i][1]);
            vMax = Math.max(vMax, frame[i][2]);
        }
        componentCount = u8(segment);
        components = new LayerState[componentCount];
        blockCount = 0;
        for (int i = 0; i < componentCount; i++) {
            int id = u8(segment + 1 + i * 2);
            int[] component = null;
            for (int f = 0; f < frame.length; f++) {
                if (frame[f][0] == id) {
                    component = frame[f];
                }
            }
            if (component == null || tables[component[3]] == null) {
                throw new IllegalArgumentException("not a JPEG: scan component " + id + " has no frame entry or table");
            }
            int h = component[1];
            int v = component[2];
            // blocks across and down the component
            int across = ((width * h + hMax - 1) / hMax + 7) / 8;
            int down = ((height * v + vMax - 1) / vMax + 7) / 8;
            LayerState layer = new LayerState();
            layer.index = id;
            layer.plane = i;
            layer.active = true;
            layer.lookup = tables[component[3]];
            layer.blockSize = 8;
            layer.fullRowCount = v;
            if (componentCount == 1) {
                // one block an MCU; an MCU row is v block rows, decoded in v passes
                h = 1;
                mcuColumns = across;
                mcuRows = (down + v - 1) / v;
            } else {
                // For width 100 and hMax 2, each MCU is 16 samples wide, so there are ceil(100 /
                // 16) = 7 MCU columns.
                mcuColumns = (width + hMax * 8 - 1) / (hMax * 8);
                mcuRows = (height + vMax * 8 - 1) / (vMax * 8);
            }
            layer.blocksAcross = h;
            layer.blocksDown = componentCount == 1 ? 1 : v;
            layer.blockCount = h * layer.blocksDown;
            layer.mcuWidth = h * 8;
            // These count the blocks left in the final MCU column and row, which can be fewer than
            // a full MCU. For example, 13 blocks across with h = 2 and 7 columns leave 13 - 6 * 2
            // = 1 block.
            layer.lastBlocksAcross = across - (mcuColumns - 1) * h;
            layer.lastBlocksDown = down - (mcuRows - 1) * v;
            blockCount += layer.blockCount;
            components[i] = layer;
            // The scan byte packs the DC table id in its high nibble and the AC table id in its
            // low nibble. selectTables also resets this component's DC prediction to 0.
            transformer.selectTables(i, u8(segment + 2 + i * 2));
        }
        // Baseline JPEG allows at most 10 blocks per MCU. Full-resolution luma at 2 x 2 with two 1
        // x 1 chroma components gives 6.
        if (blockCount > 10) {
            throw new IllegalArgumentException("not a baseline JPEG: an MCU holds " + blockCount + " blocks");
        }
        mcuRow = 0;
        decodedRows = 0;
    }

    // Ends the scan: its remaining bits are dropped and the JPEG's bytes let go.
    final void finish() {
        // Must be the last call on this context. Transformer.bit reads data whenever bitCount is
        // 0, so any read after this would dereference null.
        bitCount = 0;
        data = null;
    }

    private int u8(int at) {
        return data[at] & 0xFF;
    }

    private int u16(int at) {
        return u8(at) << 8 | u8(at + 1);
    }

    int width;
    int height;
    int componentCount;
    int blockCount;
    int mcuColumns;
    int mcuRows;
    int mcuRow;
    /**
     * Both counters restart at 0 for the scan. Example reads decodedRows after each decodeBlocks
     * call to place the band it got.
     */
    int decodedRows;
    LayerState[] components;
    final Transformer transformer = new Transformer();
    final Sampler sampler = new Sampler();
    // the JPEG, the read position in its scan data, and the bits of the byte being read
    byte[] data;
    int position;
    int bits;
    int bitCount;
}
