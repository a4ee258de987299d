package flutter

import ak.flutter.FlutterFragmentPageActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Opens the app's Flutter pages (flutter://...) in the page that hosts them. */
object FlutterRouter {

    /** The workspace apps that are Flutter pages of this app. */
    @JvmField
    val WORK_SPACE_SUPPOT_FLUTTER: Set<String> = setOf("flutter://61suo/Clock")

    @JvmStatic
    fun openPageByUrl(context: Context, url: String, extras: Bundle?) {
        val intent = Intent(context, FlutterFragmentPageActivity::class.java)
        intent.putExtra(FlutterFragmentPageActivity.FLUTTER_FRAGMENT_EXTRA, url)
        if (extras != null) {
            intent.putExtra(FlutterFragmentPageActivity.FLUTTER_BUNDLE_EXTRA, extras)
        }
        context.startActivity(intent)
    }
}
