// View properties of layout activity_red_package_detail (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_red_package_detail

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ak.im.R

/**
 * Each read runs findViewById again on the activity's current content view, and nothing is cached,
 * so code that touches a view many times can keep it in a local. The !! throws
 * NullPointerException when the layout shown has no view with this id, for example before
 * setContentView.
 */
val Activity.bg: ImageView get() = findViewById<ImageView>(R.id.bg)!!
val Activity.mBtnMyFortune: View get() = findViewById<View>(R.id.mBtnMyFortune)!!
val Activity.mLLGroupRedPacketStatus: View get() = findViewById<View>(R.id.mLLGroupRedPacketStatus)!!
/**
 * The id must belong to a RecyclerView in the layout, since the view found is cast to that type
 * where the property is read.
 */
val Activity.mRVRedPackageDetail: RecyclerView get() = findViewById<RecyclerView>(R.id.mRVRedPackageDetail)!!
val Activity.mTVGroupRedPacketStatus: TextView get() = findViewById<TextView>(R.id.mTVGroupRedPacketStatus)!!
val Activity.mTVRedPackageFrom: TextView get() = findViewById<TextView>(R.id.mTVRedPackageFrom)!!
val Activity.mTVRedPackageStatus: TextView get() = findViewById<TextView>(R.id.mTVRedPackageStatus)!!
val Activity.mTVRedPackageTitle: TextView get() = findViewById<TextView>(R.id.mTVRedPackageTitle)!!
val Activity.mainHeadBack: TextView get() = findViewById<TextView>(R.id.mainHeadBack)!!
val Activity.mainHeadView: View get() = findViewById<View>(R.id.mainHeadView)!!
