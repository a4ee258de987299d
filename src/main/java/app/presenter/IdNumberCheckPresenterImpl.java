/*
 * Checks the ID number held by the view, shows a toast for each rejection and returns a short
 * status code; the presenter keeps only the view passed to its constructor.
 */
package app.presenter;

import android.text.TextUtils;

import app.ids.StringRes;

import app.view.IdNumberCheckView;

import im.utils.StringUtils;

import app.contract.IdNumberCheckPresenter;

public class IdNumberCheckPresenterImpl implements IdNumberCheckPresenter {
    private IdNumberCheckView view;
    public IdNumberCheckPresenterImpl(IdNumberCheckView v){
        this.view = v;
    }
    // returns 0 when valid, 1 for a missing or too short number, 2 for a malformed one
    @Override
    public short checkIDNO() {
        String id = view.getIDNO();
        if(TextUtils.isEmpty(id)){
            view.showToastView(StringUtils.getStrByResId(StringRes.illegal_id_no_len));
            return 1;
        }else if(id.length() < 18){
            view.showToastView(StringUtils.getStrByResId(StringRes.illegal_id_no_len));
            return 1;
        }else if(!id.matches("\\d{17}[0-9xX]")){
            view.showToastView(StringUtils.getStrByResId(StringRes.illegal_id_no));
            return 2;
        }else
            return 0;
    }
}
