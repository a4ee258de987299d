package app.huffman;

/**
 * Huffman table whose decodeNum is replaced by a 299-entry array.
 */
public class LargeHuffmanTable extends HuffmanTable {
    public LargeHuffmanTable() {
        this.decodeNum = new int[299];
    }
}
