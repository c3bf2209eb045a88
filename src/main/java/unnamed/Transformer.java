package unnamed;

/**
 * The entropy decoder of a baseline JPEG scan: Huffman-decodes each MCU's coefficient blocks.
 */
final class Transformer {
    // ZIGZAG[k]: the natural-order index of the k-th coefficient in zigzag order
    static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    /**
     * A canonical Huffman table: the largest code of each length, and where that length's values
     * start, less its first code.
     */
    private static final class Table {
        final int[] maxCode = new int[17];
        final int[] offset = new int[17];
        byte[] values;
    }

    // DHT tables by class (0 DC, 1 AC) and id
    private final Table[][] tables = new Table[2][4];
    // per scan component: its DC and AC table and its DC prediction
    private final Table[] dcTables = new Table[4];
    private final Table[] acTables = new Table[4];
    private final int[] predictions = new int[4];

    final void defineTables(byte[] data, int segment, int end) {
        while (segment < end) {
            Table table = new Table();
            int count = 0;
            int code = 0;
            // Canonical codes: each length starts at the code after the last shorter one, doubled.
            // Counts 0, 2, 1 for lengths 1 to 3 give 00, 01 and 100, so maxCode[3] is 4 and
            // offset[3] is -2.
            for (int length = 1; length <= 16; length++) {
                int n = data[segment + length] & 0xFF;
                table.offset[length] = count - code;
                code += n;
                count += n;
                // A length with no codes gets maxCode just below its first code, so decode never
                // matches there.
                table.maxCode[length] = code - 1;
                code <<= 1;
            }
            table.values = new byte[count];
            System.arraycopy(data, segment + 17, table.values, 0, count);
            // Class from bit 4, id from the low two bits; a later table of the same class and id
            // replaces the earlier one.
            tables[(data[segment] >> 4) & 1][data[segment] & 3] = table;
            segment += 17 + count;
        }
    }

    // Takes the scan's table selectors of scan component i.
    final void selectTables(int i, int selectors) {
        dcTables[i] = tables[0][selectors >> 4 & 3];
        acTables[i] = tables[1][selectors & 3];
        if (dcTables[i] == null || acTables[i] == null) {
            throw new IllegalArgumentException("not a JPEG: the scan names a missing Huffman table");
        }
        // The DC prediction starts at 0 for each scan.
        predictions[i] = 0;
    }

    // Decodes one MCU's blocks, in scan order, into blocks in natural order.
    final void decodeMcu(DecodeContext context, short[][] blocks) {
        int b = 0;
        for (int i = 0; i < context.componentCount; i++) {
            for (int n = 0; n < context.components[i].blockCount; n++) {
                // Only nonzero coefficients are written, so the blocks must be all zero on entry.
                short[] block = blocks[b++];
                int size = decode(context, dcTables[i]);
                // The DC value is coded as a difference from the previous block of the same
                // component.
                predictions[i] += receive(context, size);
                block[0] = (short) predictions[i];
                for (int k = 1; k < 64; k++) {
                    // The high nibble of the symbol is a run of zeros, the low one the
                    // coefficient's bit size; 0x00 ends the block.
                    int symbol = decode(context, acTables[i]);
                    size = symbol & 15;
                    if (size == 0) {
                        if (symbol != 0xF0) {
                            break;
                        }
                        // sixteen zeros
                        k += 15;
                    } else {
                        k += symbol >> 4;
                        block[ZIGZAG[k]] = (short) receive(context, size);
                    }
                }
            }
        }
    }

    private static int decode(DecodeContext context, Table table) {
        int code = 0;
        for (int length = 1; length <= 16; length++) {
            code = code << 1 | bit(context);
            if (code <= table.maxCode[length]) {
                return table.values[table.offset[length] + code] & 0xFF;
            }
        }
        // Reached after 16 bits without a match, including when the reader is giving zeros past a
        // marker.
        throw new IllegalStateException("bad Huffman code in the scan");
    }

    // Reads size bits as a signed value.
    private static int receive(DecodeContext context, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 1 | bit(context);
        }
        // A leading 0 bit means negative: size 3 and bits 010 give 2 - 8 + 1 = -5; bits 110 give
        // 6.
        return size > 0 && value < 1 << (size - 1) ? value - (1 << size) + 1 : value;
    }

    private static int bit(DecodeContext context) {
        if (context.bitCount == 0) {
            byte[] data = context.data;
            int at = context.position;
            int next = 0;
            // Past the end of the data the bits are zeros.
            if (at < data.length) {
                next = data[at] & 0xFF;
                if (next != 0xFF) {
                    context.position++;
                } else if (at + 1 < data.length && data[at + 1] == 0) {
                    // a stuffed zero byte follows 0xFF
                    context.position += 2;
                } else {
                    // a marker ends the scan's data: zeros from here on
                    next = 0;
                }
            }
            context.bits = next;
            context.bitCount = 8;
        }
        context.bitCount--;
        return context.bits >> context.bitCount & 1;
    }
}
