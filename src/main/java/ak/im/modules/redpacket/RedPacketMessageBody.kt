/*
 * Holds a red packet message's fields, with Gson names for JSON, and flattens them into a Parcel
 * so the detail screen can receive it inside an Intent bundle. writeToParcel writes the eight
 * strings and then the number in a fixed order, and CREATOR reads them back in the same order.
 * Changing the order on one side without the other shifts every later field.
 */
package ak.im.modules.redpacket

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RedPacketMessageBody(@field:SerializedName("creater") var creater: String = "",
                                @field:SerializedName("groupRedpocketType") var groupRedpocketType: String? = "",
                                @field:SerializedName("reciver") var reciver: String = "",
                                @field:SerializedName("status") var status: String = "",
                                @field:SerializedName("themeid") var themeid: String = "",
                                @field:SerializedName("title") var title: String = "",
                                @field:SerializedName("type") var mRedPacketSessionType: String = "",
                                @field:SerializedName("walletid") var walletid: String = "",
                                @field:SerializedName("number") var number: Int? = 1) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(creater)
        parcel.writeString(groupRedpocketType)
        parcel.writeString(reciver)
        parcel.writeString(status)
        parcel.writeString(themeid)
        parcel.writeString(title)
        parcel.writeString(mRedPacketSessionType)
        parcel.writeString(walletid)
        // a leading 0 marks a missing number, a leading 1 is followed by its value
        val value = number
        // For example, number 5 writes 1 and then 5, while null writes only 0.
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(value)
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RedPacketMessageBody> {
        override fun createFromParcel(parcel: Parcel): RedPacketMessageBody {
            // The non-nullable strings are asserted with !!, and groupRedpocketType is left
            // nullable. The last argument reads the flag and reads a value only when the flag is
            // not 0.
            return RedPacketMessageBody(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else parcel.readInt())
        }

        override fun newArray(size: Int): Array<RedPacketMessageBody?> {
            return arrayOfNulls(size)
        }
    }

}
