package app.huffman;

/**
 * Huffman table whose decodeNum is replaced by a 28-entry array.
 */
public class SmallHuffmanTable extends HuffmanTable {

    public SmallHuffmanTable() {
        this.decodeNum = new int[28];
    }
}
