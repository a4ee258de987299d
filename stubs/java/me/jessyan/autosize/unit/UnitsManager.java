// Stand-in for AndroidAutoSize's UnitsManager (me.jessyan:autosize, not served): which units AutoSize adapts.
package me.jessyan.autosize.unit;

public class UnitsManager {
    private boolean supportSP = true;

    public boolean isSupportSP() {
        return supportSP;
    }

    public void setSupportSP(boolean supportSP) {
        this.supportSP = supportSP;
    }
}
