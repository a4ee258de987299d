/*
 * Lists a user's online sessions, one row per OnlineSession, showing a device icon, the app
 * version prefixed with "V", a platform name, the IP address and a formatted last-login time. Rows
 * are recycled through a SessionViewHolder kept as the view's tag. Each returned view also carries
 * its session under a separate integer key derived from VIEW_TAG_KEY, so other code can read the
 * session back from the view.
 */
package ak.im.ui.view;

import ak.im.module.OnlineSession;
import im.utils.DateUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.List;

public class OnlineSessionAdapter extends BaseAdapter {

    private List<OnlineSession> sessions;
    private LayoutInflater inflater;
    private Context context;
    public static String VIEW_TAG_KEY = "view_tag_key";

    public OnlineSessionAdapter(Context context, List<OnlineSession> sessions) {
        this.context = context;
        this.sessions = sessions;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sessions == null ? 0 : sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OnlineSession session = sessions.get(position);
        View view = convertView;
        SessionViewHolder sessionViewHolder;
        if (convertView == null) {
            sessionViewHolder = new SessionViewHolder();
            view = inflater.inflate(LayoutRes.online_sessions_item, null);
            sessionViewHolder.icon = view.findViewById(ViewIds.session_icon_img);
            // The layout's own drawable is saved so that a recycled row which last showed a
            // desktop session can be reset to it.
            sessionViewHolder.defaultIcon = sessionViewHolder.icon.getDrawable();
            sessionViewHolder.appVersion = view.findViewById(ViewIds.session_appversion);
            sessionViewHolder.platform = view.findViewById(ViewIds.session_platform);
            sessionViewHolder.ip = view.findViewById(ViewIds.session_ip);
            sessionViewHolder.lastTime = view.findViewById(ViewIds.session_last_time);
            view.setTag(sessionViewHolder);
        } else {
            sessionViewHolder = (SessionViewHolder)convertView.getTag();
        }
        if(session!=null){
            // Only an exact device name of "Desktop" gets the desktop icon; every other name,
            // including null, gets the saved default.
            if ("Desktop".equals(session.getDevicename())) {
                sessionViewHolder.icon.setImageResource(DrawableRes.session_icon_destop);
            } else {
                sessionViewHolder.icon.setImageDrawable(sessionViewHolder.defaultIcon);
            }
            sessionViewHolder.appVersion.setText("V"+session.getAppversion());
            //平台资源定义
            if(session.getResource().contains("desktop.osx")){
                sessionViewHolder.platform.setText(context.getString(StringRes.resource_OSX));
            }else if(session.getResource().contains("desktop.lnx")){
                sessionViewHolder.platform.setText(context.getString(StringRes.resource_Linux));
            }else if(session.getResource().contains("desktop.win")){
                sessionViewHolder.platform.setText(context.getString(StringRes.resource_windows));
            }else{
                // Any other resource is shown up to its last dot, so "mobile.a1b2" becomes
                // "mobile".
                sessionViewHolder.platform.setText(session.getResource().substring(0,session.getResource().lastIndexOf(".")));
            }
            sessionViewHolder.ip.setText("IP:"+session.getIp());
            // The stored login time is parsed as a long before DateUtils.getMDHM formats it; a
            // non-numeric value throws NumberFormatException.
            sessionViewHolder.lastTime.setText(DateUtils.getMDHM(Long.parseLong(session.getLastlogintime())));
        }
        // This keyed tag sits beside the holder tag set with setTag(Object) without replacing it;
        // when session is null, the row's views are left as they were and this key holds null.
        view.setTag(OnlineSessionAdapter.VIEW_TAG_KEY.hashCode(), session);
        return view;
    }

    public class SessionViewHolder{
        ImageView icon;
        Drawable defaultIcon;
        TextView appVersion;
        TextView platform;
        TextView ip;
        TextView lastTime;
    }

}
