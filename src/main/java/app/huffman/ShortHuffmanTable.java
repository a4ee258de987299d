package app.huffman;

/**
 * Huffman table whose decodeNum is replaced by a 20-entry array.
 */
public class ShortHuffmanTable extends HuffmanTable {
    public ShortHuffmanTable() {
        this.decodeNum = new int[20];
    }
}
