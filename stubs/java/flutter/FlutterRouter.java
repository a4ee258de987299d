// Stand-in for the router into the Flutter host (its engine is not rebuilt here): no Flutter page is available,
// and opening one starts the app's empty Flutter page activity with the url and extras.
package flutter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;

public final class FlutterRouter {
    /** The workspace urls that open as Flutter pages: none without the Flutter engine. */
    public static final Set<String> WORK_SPACE_SUPPOT_FLUTTER = Collections.emptySet();

    private FlutterRouter() {
    }

    public static void openPageByUrl(Context context, String url, Bundle extras) {
        Intent intent = new Intent();
        intent.setClassName(context, "ak.flutter.FlutterFragmentPageActivity");
        intent.putExtra("flutter_fragment_extra", url);
        intent.putExtra("flutter_bundle_extra", extras);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
