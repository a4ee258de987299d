package app.huffman;

/**
 * Huffman table whose decodeNum is replaced by a 257-entry array.
 */
public class LiteralHuffmanTable extends HuffmanTable {

    public LiteralHuffmanTable() {
        this.decodeNum = new int[257];
    }
}
