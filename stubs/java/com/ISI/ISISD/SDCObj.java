// Stand-in for the ISI secure-SD-card library (com.ISI.ISISD, a device not present here): finds no card.
package com.ISI.ISISD;

public class SDCObj {
    private static final SDCObj INSTANCE = new SDCObj();

    public static SDCObj getInstance() {
        return INSTANCE;
    }

    /** The attached cards; null, as none is attached. */
    public String enumDev() {
        return null;
    }

    public boolean setRootPath(byte[] rootPath, byte[] workPath, byte[] fileName) {
        return false;
    }

    public byte[] getDeviceSN() {
        return null;
    }
}
