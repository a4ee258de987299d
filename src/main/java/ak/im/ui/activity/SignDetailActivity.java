/*
 * Shows a group sign-in page. The info text opens SignRankListActivity for the same group, passed
 * on as "aim_group". The action button runs the sign-in on an IO thread and reports the outcome as
 * a toast on the main thread. Both handlers use the "groupName" extra, which is read once in
 * onCreate.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.sdk.manager.SignManager;
import app.rx.RxObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import res.StringRes;

/**
 * The group sign-in of the chat's tool panel: "name" is the user, "groupName" the group's simple
 * name. Signing in goes through SignManager; the title opens the group's ranking.
 */
public class SignDetailActivity extends SimpleScreenActivity {
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and the layout setup, because
        // Android rejects window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_simple_info, StringRes.group_sign);
        // If the extra is missing, this is null: signIn then does nothing, and the ranking screen
        // receives null and shows its empty view.
        final String groupName = getIntent().getStringExtra("groupName");
        infoText = findViewById(R.id.simple_info_text);
        infoText.setText(getString(R.string.screens_sign_rank));
        infoText.setOnClickListener(v -> {
            Intent intent = new Intent(this, SignRankListActivity.class);
            intent.putExtra("aim_group", groupName);
            startActivity(intent);
        });
        Button signIn = findViewById(R.id.simple_info_action);
        signIn.setText(R.string.screens_sign_in);
        signIn.setVisibility(View.VISIBLE);
        signIn.setOnClickListener(v -> signIn(groupName));
    }

    private void signIn(String groupName) {
        if (groupName == null) return;
        Observable.fromCallable(() -> {
            Akeychat.MucSignInResponse response = SignManager.getInstance().signIn(groupName, false);
            // A null response is swapped for the default instance because RxJava's fromCallable
            // turns a null return into an error, which would skip onNext.
            return response == null ? Akeychat.MucSignInResponse.getDefaultInstance() : response;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.MucSignInResponse>() {
            @Override
            public void onNext(Akeychat.MucSignInResponse response) {
                // Success needs a result with return code 0. The default instance has no result,
                // so it shows the generic failure text; a result with code 3 shows the server's
                // description instead.
                boolean ok = response.hasResult() && response.getResult().getReturnCode() == 0;
                getIBaseActivity().showToast(ok ? getString(StringRes.group_sign_in_success)
                        : response.hasResult() ? response.getResult().getDescription() : getString(R.string.screens_op_failed));
            }
        });
    }
}
