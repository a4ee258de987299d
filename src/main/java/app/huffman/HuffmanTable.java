/*
 * Holds the decoding arrays for one Huffman table. decodeLen and decodePos always have 16 entries,
 * and decodeNum starts with 2 but is replaced by each subclass with its own size. The getters
 * return the live arrays, so callers fill them in place.
 */
package app.huffman;

public class HuffmanTable {
    private final int[] decodeLen = new int[16];//数据长度，
    private final int[] decodePos = new int[16];
    protected int[] decodeNum = new int[2];
    private int maxNum;

    public HuffmanTable() {

    }

    public int[] getDecodeLen() {
        return decodeLen;
    }

    public int[] getDecodeNum() {
        return decodeNum;
    }

    public int[] getDecodePos() {
        return decodePos;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }
}
