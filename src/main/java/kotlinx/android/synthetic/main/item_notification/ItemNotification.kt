// View properties of layout item_notification (what Kotlin Android Extensions generated): each one looks its
// view up by id in the holder's container view.
package kotlinx.android.synthetic.main.item_notification

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import kotlinx.android.extensions.LayoutContainer
import ak.im.R

/**
 * These read through a LayoutContainer such as a list holder: containerView!! throws when the
 * holder has no container view, and the second !! throws when the row's layout lacks the id. Each
 * read searches the row's view tree again, so a bind method that uses one view several times can
 * hold it in a local.
 */
val LayoutContainer.btnAgree: Button get() = containerView!!.findViewById<Button>(R.id.btnAgree)!!
val LayoutContainer.btnReject: Button get() = containerView!!.findViewById<Button>(R.id.btnReject)!!
val LayoutContainer.ivNoticeDelete: View get() = containerView!!.findViewById<View>(R.id.ivNoticeDelete)!!
val LayoutContainer.tvNotificationTime: TextView get() = containerView!!.findViewById<TextView>(R.id.tvNotificationTime)!!
val LayoutContainer.ivAvatar: ImageView get() = containerView!!.findViewById<ImageView>(R.id.ivAvatar)!!
val LayoutContainer.ivNotificationType: ImageView get() = containerView!!.findViewById<ImageView>(R.id.ivNotificationType)!!
val LayoutContainer.tvName: TextView get() = containerView!!.findViewById<TextView>(R.id.tvName)!!
val LayoutContainer.tvNameOnly: TextView get() = containerView!!.findViewById<TextView>(R.id.tvNameOnly)!!
val LayoutContainer.tvNotificationHint: TextView get() = containerView!!.findViewById<TextView>(R.id.tvNotificationHint)!!
val LayoutContainer.tvNotificationTypeName: TextView get() = containerView!!.findViewById<TextView>(R.id.tvNotificationTypeName)!!
val LayoutContainer.tvRemark4Group: TextView get() = containerView!!.findViewById<TextView>(R.id.tvRemark4Group)!!
val LayoutContainer.tvStatus: TextView get() = containerView!!.findViewById<TextView>(R.id.tvStatus)!!
val LayoutContainer.tvFriendBefore: TextView get() = containerView!!.findViewById<TextView>(R.id.tvFriendBefore)!!
/**
 * content1, content2, split1 and split2 are typed as plain View, so only View members such as
 * visibility are reachable without a cast.
 */
val LayoutContainer.content1: View get() = containerView!!.findViewById<View>(R.id.content1)!!
val LayoutContainer.content2: View get() = containerView!!.findViewById<View>(R.id.content2)!!
val LayoutContainer.split1: View get() = containerView!!.findViewById<View>(R.id.split1)!!
val LayoutContainer.split2: View get() = containerView!!.findViewById<View>(R.id.split2)!!
val LayoutContainer.layoutApproval: View get() = containerView!!.findViewById<View>(R.id.layoutApproval)!!
val LayoutContainer.serverId: TextView get() = containerView!!.findViewById<TextView>(R.id.serverId)!!
/**
 * Like the others, the id is looked up only within this holder's container view, so each row finds
 * its own view even where many rows share the layout.
 */
val LayoutContainer.unknown: TextView get() = containerView!!.findViewById<TextView>(R.id.unknown)!!
