/*
 * Holds one device's name, id, IP, app version, master and online flags and a millisecond
 * timestamp, and moves them between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must write and read the seven fields in the same order, because CREATOR
 * rebuilds each instance through that constructor. When no name is set, getDeviceName falls back
 * to the id's prefix. getDeviceTime renders the timestamp as text, while getTime returns the raw
 * value.
 */
package ak.im.module;

import im.utils.DateUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

@SuppressWarnings("unused")
public class DeviceBean implements Parcelable {
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel source) {
            return new DeviceBean(source);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };
    String deviceId;
    /**
     * Epoch milliseconds, passed straight to Date in getDeviceTime.
     */
    long deviceTime;
    String deviceName;
    String deviceIp;
    boolean isMaster;
    String appVersion;
    boolean isOnline;

    /**
     * 构造函数
     *
     * @param deviceName 设备名称
     * @param deviceTime deviceTime时间
     * @param deviceIp   设备ip
     * @param isMaster   是否master
     * @param appVersion 版本
     */
    public DeviceBean(String deviceName, long deviceTime, String deviceIp, boolean isMaster, String appVersion,
                      boolean isOnline, String deviceId) {
        this.deviceName = deviceName;
        this.deviceTime = deviceTime;
        this.deviceIp = deviceIp;
        this.isMaster = isMaster;
        this.appVersion = appVersion;
        this.isOnline = isOnline;
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceName() {
        // The text before the first dot is used only when the name is null or empty and the id
        // contains a dot, e.g. id "pad.7f3" gives "pad"; otherwise the stored name is returned,
        // even if null or empty.
        if (TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceId) && deviceId.contains(".")) {
            return deviceId.split("\\.")[0];
        } else {
            return deviceName;
        }
    }

    public String getDeviceTime() {
        try {

            // Two-digit month, day without a leading zero, then 24-hour time; any formatting
            // failure yields an empty string instead of propagating.
            return DateUtils.date2Str(new Date(deviceTime), "MM月d日 HH:mm");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public long getTime() {
        return deviceTime;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeLong(this.deviceTime);
        dest.writeString(this.deviceIp);
        // Each boolean travels as one byte, 1 or 0, and the Parcel constructor treats any nonzero
        // byte as true.
        dest.writeByte(this.isMaster ? (byte) 1 : (byte) 0);
        dest.writeString(this.appVersion);
        dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
        dest.writeString(this.deviceId);
    }

    @SuppressWarnings("WeakerAccess")
    protected DeviceBean(Parcel in) {
        this.deviceName = in.readString();
        this.deviceTime = in.readLong();
        this.deviceIp = in.readString();
        this.isMaster = in.readByte() != 0;
        this.appVersion = in.readString();
        this.isOnline = in.readByte() != 0;
        this.deviceId = in.readString();
    }
}
