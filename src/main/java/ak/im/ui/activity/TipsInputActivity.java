package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import ak.im.R;

/**
 * The note sent with a request ("ver_type", e.g. "join_group_ver" for joining the group
 * "aim_user"): returns RESULT_OK with "aim_user" and the note under "ver_tips_key".
 */
public class TipsInputActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_tips_input, "add_friend".equals(getIntent().getStringExtra("ver_type"))
                ? R.string.screens_verify_tips_friend : R.string.screens_verify_tips);
        EditText tipsEdit = findViewById(R.id.tips_input_edit);
        findViewById(R.id.tips_input_send).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("aim_user", getIntent().getStringExtra("aim_user"));
            data.putExtra("ver_type", getIntent().getStringExtra("ver_type"));
            data.putExtra("ver_tips_key", tipsEdit.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
