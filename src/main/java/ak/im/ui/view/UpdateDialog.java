package ak.im.ui.view;

import ak.im.R;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.UpdateManager;
import ak.im.ui.activity.IBaseActivity;
import ak.view.AKeyDialog;
import im.utils.AkeyChatUtils;

/**
 * Offers a newer version of the app. startCheckVersion asks UpdateManager to check; its result
 * arrives in UpdateManager's LiveData, whose observers call init to show the offer. Updating opens
 * the app market.
 */
public class UpdateDialog {
    private final IBaseActivity baseActivity;
    private AKeyDialog dialog;

    public UpdateDialog(IBaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public void startCheckVersion(boolean manual) {
        startCheckVersion(manual, null);
    }

    public void startCheckVersion(boolean manual, String serverId) {
        UpdateManager.getInstance().checkUpdate(manual, serverId);
    }

    public void init() {
        init(true);
    }

    /** Closes the offer, if one is showing; for when the screen goes away. */
    public void dismissAll() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows the offer for the version in UpdateManager's LiveData; with cancelable false there is
     * no way to close it but updating.
     */
    public void init(boolean cancelable) {
        if (baseActivity.isDestroyed()) return;
        if (dialog != null) dialog.dismiss();
        UpdateBean bean = UpdateManager.getInstance().getUpdateBeanLiveData().getValue();
        dialog = new AKeyDialog(baseActivity.getContext());
        dialog.setTitle(baseActivity.getContext().getString(R.string.settings_asim_new_version,
                bean != null ? bean.getTargetVersion() : ""));
        dialog.setPositiveButton(baseActivity.getString(R.string.confirm), v -> {
            dialog.dismiss();
            AkeyChatUtils.goToMarket(baseActivity.getContext());
        });
        if (cancelable) dialog.setNegativeButton(baseActivity.getString(R.string.cancel), v -> dialog.dismiss());
        dialog.setCancelable(cancelable).setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }
}
