/*
 * Holds forward data: a map from peer to messages, forward contents, peers and a description text.
 * As a Parcelable it writes and reads only a single int marker, so a recreated model is always
 * empty. canCreateForward returns false here.
 */
package ak.im.uitls.newtransform

import ak.im.module.ChatMessage
import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import transform.ForwardContent
import java.util.ArrayList

@SuppressLint("LogNotTimber")
class AKCForwardModel() :Parcelable{
    open var forwarded:Map<String,Array<ChatMessage>>? = null
    open var contents:ArrayList<ForwardContent>?=null
    open var peers:Array<String>?=null
    open var actiondescription=""

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The fields are not written, so none of them survive a parcel round trip.
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    open fun canCreateForward():Boolean{
        return false
    }
    companion object CREATOR : Parcelable.Creator<AKCForwardModel> {
        override fun createFromParcel(parcel: Parcel): AKCForwardModel {
            parcel.readInt()
            return AKCForwardModel()
        }

        override fun newArray(size: Int): Array<AKCForwardModel?> {
            return arrayOfNulls<AKCForwardModel>(size)
        }
    }

}
