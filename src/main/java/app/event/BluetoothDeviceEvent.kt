/*
 * Wraps one Android BluetoothDevice in a read-only property; instances compare by identity.
 */
package app.event

import android.bluetooth.BluetoothDevice

class BluetoothDeviceEvent(val device: BluetoothDevice)
