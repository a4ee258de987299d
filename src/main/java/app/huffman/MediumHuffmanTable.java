package app.huffman;

/**
 * Huffman table whose decodeNum is replaced by a 60-entry array.
 */
public class MediumHuffmanTable extends HuffmanTable {
    public MediumHuffmanTable() {
        this.decodeNum = new int[60];
    }
}
