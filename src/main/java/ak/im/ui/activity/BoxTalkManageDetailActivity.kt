package ak.im.ui.activity

import ak.im.R
import ak.im.module.BoxTalkMember
import ak.im.sdk.manager.GlideImageManager
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

/**
 * One member of the box, opened from the member list with the member in the "member" extra:
 * shows the member's avatar, nickname and account.
 */
class BoxTalkManageDetailActivity : BoxTalkManagerBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_detail)
        findViewById<TextView>(R.id.back).setOnClickListener { finish() }
        val member = intent.getSerializableExtra("member") as? BoxTalkMember
        if (member == null) {
            finish()
            return
        }
        findViewById<TextView>(R.id.name).text = member.nickname
        findViewById<TextView>(R.id.user_name).text = member.username
        GlideImageManager.getInstance().displayImage(member.photo_thumb_url, R.drawable.ic_default_male,
                findViewById<ImageView>(R.id.head))
    }
}
