package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call state change of an unstable (private) chat, broadcast to the screens: the peer's JID,
 * the state ("callstate_recvinvite", ...) and the extra text that came with it.
 */
public class UnStableCallInfo implements Parcelable {
	private final String jID;
	private final String state;
	private final String extra;

	public UnStableCallInfo(String jID, String state, String extra) {
		this.jID = jID;
		this.state = state;
		this.extra = extra;
	}

	protected UnStableCallInfo(Parcel in) {
		jID = in.readString();
		state = in.readString();
		extra = in.readString();
	}

	public String getJID() { return jID; }
	public String getState() { return state; }
	public String getExtra() { return extra; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jID);
		dest.writeString(state);
		dest.writeString(extra);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<UnStableCallInfo> CREATOR = new Creator<UnStableCallInfo>() {
		@Override
		public UnStableCallInfo createFromParcel(Parcel in) {
			return new UnStableCallInfo(in);
		}

		@Override
		public UnStableCallInfo[] newArray(int size) {
			return new UnStableCallInfo[size];
		}
	};
}
