package app.huffman;

/**
 * Huffman table whose decodeNum is replaced by a 17-entry array.
 */
public class TinyHuffmanTable extends HuffmanTable {
    public TinyHuffmanTable() {
        this.decodeNum = new int[17];
    }
}
