package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ak.im.R;
import ak.im.ui.view.AttachFileManageAdapter;

/**
 * The files of a chat or of the cloud drive (AkeyChatUtils.startCloudDriverActivity): hosts
 * AttachFileManageFragment, handing it "purpose", the chat ("aim_user" as "with"), "session_id"
 * and the directory (the "size" extra, -1 for the drive's root); its title's Select toggles the
 * fragment's select mode. DownloadFileHandler updates the
 * download state of the rows through getViewHolderByPos.
 */
public class AttachManageActivity extends SimpleScreenActivity {
    private AttachFileManageFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_attach_manage);
        Intent intent = getIntent();
        Bundle args = new Bundle();
        args.putString("purpose", intent.getStringExtra("purpose"));
        args.putString("with", intent.getStringExtra("aim_user"));
        args.putString("session_id", intent.getStringExtra("session_id"));
        args.putLong("directory_id", intent.getLongExtra("size", 0L));
        fragment = new AttachFileManageFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.attach_manage_container, fragment).commit();
        findViewById(R.id.select_or_cancel_tv).setOnClickListener(fragment::onClickRightMenu);
    }

    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int pos) {
        return fragment == null ? null : fragment.getViewHolderByPos(pos);
    }
}
