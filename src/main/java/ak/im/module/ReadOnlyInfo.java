package ak.im.module;

/** The read-only (view once) file setting: whether the function is on and forced on everyone. */
public class ReadOnlyInfo {
	private boolean func_open;
	private boolean forceUse;

	public boolean isFunc_open() { return func_open; }
	public void setFunc_open(boolean func_open) { this.func_open = func_open; }
	public boolean isForceUse() { return forceUse; }
	public void setForceUse(boolean forceUse) { this.forceUse = forceUse; }
}
