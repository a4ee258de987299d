package ak.im.module;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/** A hardware key reached over Bluetooth LE: it must be connected and unlocked before use. */
public abstract class BaseABKey extends AKey {

	/** Thrown when the key is asked for something before it has granted access. */
	public static class NotAccessException extends Exception {
		public NotAccessException(String message) {
			super(message);
		}
	}

	protected boolean connected;
	protected boolean canAccess;
	protected int lowBatteryWarningLimit;

	/** Whether this device can talk to a Bluetooth LE key at all. */
	public static boolean isSupportABKey(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/** Whether Bluetooth is present and switched on, so that keys can be scanned for. */
	public static boolean permissionSupport() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public boolean isConnected() { return connected; }
	public void setConnected(boolean connected) { this.connected = connected; }
	public boolean isCanAccess() { return canAccess; }
	public void setCanAccess(boolean canAccess) { this.canAccess = canAccess; }

	/** The battery percentage below which the key warns. */
	public void setLowBatteryWarningLimit(int percent) throws NotAccessException {
		if (!canAccess) throw new NotAccessException("abkey is not accessible");
		lowBatteryWarningLimit = percent;
	}

	public int getLowBatteryWarningLimit() { return lowBatteryWarningLimit; }
}
