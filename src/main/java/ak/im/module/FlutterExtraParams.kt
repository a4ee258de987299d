package ak.im.module

import android.os.Parcel
import android.os.Parcelable

/** What a Flutter page needs from the app: the service base URL and the access token. */
class FlutterExtraParams() : Parcelable {
    var baseUrl: String? = null
    var xAccessToken: String? = null

    constructor(parcel: Parcel) : this() {
        baseUrl = parcel.readString()
        xAccessToken = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(baseUrl)
        parcel.writeString(xAccessToken)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FlutterExtraParams> {
        override fun createFromParcel(parcel: Parcel): FlutterExtraParams = FlutterExtraParams(parcel)
        override fun newArray(size: Int): Array<FlutterExtraParams?> = arrayOfNulls(size)
    }
}
