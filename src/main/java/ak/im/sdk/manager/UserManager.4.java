package ak.im.sdk.manager;

import ak.im.module.OrgDepBean;
import ak.im.module.OrgNode;
import ak.im.module.Role;
import ak.im.module.User;
import im.utils.Log;
import im.utils.OrgComparator;
import im.utils.PinyinComparator;
import im.utils.StringUtils;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import androidx.collection.ArrayMap;
import com.asim.protobuf.Akeychat;
import codec.Base64Codec;
import fc.j_2;

import res.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.parts.Resourcepart;
import app.xmpp.iq.UserBasicIQ;

/**
 * Holds the contacts, the own user, org-tree nodes and per-JID online resources, and turns server
 * sync messages into User objects.
 */
public class UserManager {

    /**
     * Columns for a phone-contacts query: display name, then number.
     */
    private static final String[] CONTACT_PROJECTION = new String[]{
    	Phone.DISPLAY_NAME, Phone.NUMBER};

    private ConcurrentMap<String, OrgNode> orgNodeMap;

    private User meUser = null;

    private ConcurrentHashMap<String, User> contacters = null;

    /**
     * Online resources per bare JID, read by getAvailablePlatform to tell desktop from mobile
     * presence.
     */
    private ArrayMap<BareJid, ArrayList<Resourcepart>> resourcesByJid = new ArrayMap<>();

    public User generateAFriend(Akeychat.UserPublicSyncResponse userPublicSyncResponse){
        if(userPublicSyncResponse == null){
            return null;
        }
        User user = null;
        String uname = userPublicSyncResponse.getUsername();

        if (userPublicSyncResponse.hasServerId()) {
            uname = uname + "#" + userPublicSyncResponse.getServerId();
        }
        // A missing contact is created as a stranger and handed to addOneUserIntoContacters before
        // the version check. So it is registered even when the stale-version branch below returns
        // null.
        user = getContacterByUserName(uname);
        if (user == null) {
            user = getOneStrangerByName(uname,true);
            addOneUserIntoContacters(user);
        }

        if (userPublicSyncResponse.hasVersioncode()) {
            // Only a strictly newer stored version rejects the update; an equal version code is
            // applied again. A rejected update returns null with no field changed.
            if (user.getVersionCode() > userPublicSyncResponse.getVersioncode()) {
                Log.w("UserManager", "give up update,cur ver_code:" + user.getVersionCode() + ",targer ver-code:" +
                        userPublicSyncResponse.getVersioncode());
                return  null;
            }
            user.setVersionCode(userPublicSyncResponse.getVersioncode());
        }
        if (userPublicSyncResponse.hasUsername()) {
            user.setName(userPublicSyncResponse.getUsername());
            user.setJID(getJidByName(user.getName()));
        }
        if (userPublicSyncResponse.hasNickname()) {
            user.setNickName(userPublicSyncResponse.getNickname());
        }
        // An absent role id keeps the current one; Role.DEFAULT is filled in only when the user
        // has none.
        if (userPublicSyncResponse.hasUserRoleId()) {
            user.setUser_role_id(userPublicSyncResponse.getUserRoleId());
        }else if (TextUtils.isEmpty(user.getUser_role_id())) {
            user.setUser_role_id(Role.DEFAULT);
        }
        if (userPublicSyncResponse.hasSex()) {
            user.setGender(userPublicSyncResponse.getSex().toString());
        }
        if (userPublicSyncResponse.hasRemark()) {
            user.setRemark(userPublicSyncResponse.getRemark());
        }
        if (userPublicSyncResponse.hasRegion()) {
            user.setRegion(userPublicSyncResponse.getRegion());
        }
        if (userPublicSyncResponse.hasPhotoThumbUrl()) {
            user.setHeadImgThumb(userPublicSyncResponse.getPhotoThumbUrl());
        }
        if (userPublicSyncResponse.hasPhotoOriginalUrl()) {
            user.setHeadImgOrignal(userPublicSyncResponse.getPhotoOriginalUrl());
        }
        if (userPublicSyncResponse.hasBindingId()) {
            user.setBindingID(userPublicSyncResponse.getBindingId());
        }
        if (userPublicSyncResponse.hasAppPlt()) {
            user.setmPlatform(userPublicSyncResponse.getAppPlt().toString());
        }
        if (userPublicSyncResponse.hasAppVer()) {
            user.setAppVer(userPublicSyncResponse.getAppVer());
        }
        if(userPublicSyncResponse.hasShowPhoneSwitch()){
            user.setShowPhoneNumber(Boolean.toString(userPublicSyncResponse.getShowPhoneSwitch()));
        }
        // There are three cases. A value sets the id, the explicit empty flag clears it, and
        // neither leaves the previous id untouched.
        if (userPublicSyncResponse.hasAkeyid()) {
            user.setAkeyId(userPublicSyncResponse.getAkeyid());
        } else if (userPublicSyncResponse.hasSetAkeyidEmpty()) {
            user.setAkeyId("");
        } else {
            Log.w("UserManager", "no akey id:" + user.getName());
        }
        if (userPublicSyncResponse.hasPasscode()) {
            user.setPasscodeSwitch(userPublicSyncResponse.getPasscode());
        }
        if (userPublicSyncResponse.hasScreenshotPunish()) {
            user.setScreenShotPunish(userPublicSyncResponse.getScreenshotPunish());
        }
        if (userPublicSyncResponse.hasDepartmentId()) {
            user.setmDepartment(userPublicSyncResponse.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(user,true);
        }
        if (userPublicSyncResponse.hasGroup()) {
            user.setmGroup(userPublicSyncResponse.getGroup());
        }
        if (userPublicSyncResponse.hasSortNumber()) {
            user.setmSortNumber(userPublicSyncResponse.getSortNumber());
        }
        if (userPublicSyncResponse.hasPublicKeyBundle()) {
            user.setmPubKeyBundle(userPublicSyncResponse.getPublicKeyBundle());
        }
        if (userPublicSyncResponse.hasDuty()) {
            user.setDuty(userPublicSyncResponse.getDuty());
        }
        if(userPublicSyncResponse.hasLabel()){
            user.setLabel(userPublicSyncResponse.getLabel());
            user.formatLabels();
        }
        if(userPublicSyncResponse.hasPhonenumber()){
            user.setPhone(userPublicSyncResponse.getPhonenumber());
        }
        if(userPublicSyncResponse.hasWeixinNickname()){
            user.setWeChatNick(userPublicSyncResponse.getWeixinNickname());
        }
        if(userPublicSyncResponse.hasEmailAddress()){
            user.setEmailAddress(userPublicSyncResponse.getEmailAddress());
        }
        if(userPublicSyncResponse.hasThurayaId()){
            user.setThurayaId(userPublicSyncResponse.getThurayaId());
        }
        if(userPublicSyncResponse.hasBeidouId()){
            user.setBdsId(userPublicSyncResponse.getBeidouId());
        }
        if(userPublicSyncResponse.hasWhatsappId()){
            user.setWhatsAppId(userPublicSyncResponse.getWhatsappId());
        }
        if (userPublicSyncResponse.hasUserStatus()) {
            user.setAccountStatus(userPublicSyncResponse.getUserStatus().name());
        }
        // An empty list in the response leaves the previous groups as they are. The list can be
        // replaced here but not cleared.
        if (userPublicSyncResponse.getNewGroupList().size()>0) {
            List<Akeychat.GroupInfo> newGroupList = userPublicSyncResponse.getNewGroupList();
            List<OrgDepBean> newGroup = new ArrayList<>();
            for (Akeychat.GroupInfo groupInfo : newGroupList) {
                newGroup.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
            }
            user.setNewGroup(newGroup);
        }
        // This runs after every other field so the suffix goes onto the bare username set from the
        // response. For example, username "alice" with server id "s2" becomes "alice#s2", the same
        // key used for the lookup at the top. The JID is then rebuilt for the other server.
        if (userPublicSyncResponse.hasServerId()) {
            String sid = userPublicSyncResponse.getServerId();

            user.setName(user.getName() + "#" + sid);
            user.setJID(AccountManager.getInstance().getJidByNameForOtherServer(user.getName()));
        }
        return user;
    }

    public User generateAKAssistantInfoSyncResponse(Akeychat.AkeyXiaomiSyncResponse userPublicSyncResponse){
        if(userPublicSyncResponse == null){
            Log.w("UserManager", "akey xiaomi response is null.");
            return  null;
        }

        Log.d("UserManager", "Customer Service info response :" + userPublicSyncResponse.getVersioncode() + " " +
                userPublicSyncResponse.getUsername());
        User user = null;
        String uname = userPublicSyncResponse.getUsername();

        // A user not yet in the contacter map is built here but not added to it.
        user = getContacterByUserName(uname);
        if (user == null) {
            user = new User();
            user.setName(uname);
        }

        // The JID is overwritten before the username check, so an existing contact keeps this JID
        // even when the method then returns null.
        user.setJID("customerservice@" + AccountManager.getInstance().getServer().getXmppDomain());
        if (userPublicSyncResponse.hasUsername()) {
            user.setName(userPublicSyncResponse.getUsername());
            if (userPublicSyncResponse.hasVersioncode()) {
                user.setVersionCode(userPublicSyncResponse.getVersioncode());
            }
            if (userPublicSyncResponse.hasNickname()) {
                user.loadNicknameAndNamePY(userPublicSyncResponse.getNickname(), "@",
                        "@", "1",
                        "@", null);
            }
            if (userPublicSyncResponse.hasSex()) {
                user.setGender(userPublicSyncResponse.getSex().name());
            }
            if (userPublicSyncResponse.hasRemark()) {
                user.setRemark(userPublicSyncResponse.getRemark());
            }
            if (userPublicSyncResponse.hasRegion()) {
                user.setRegion(userPublicSyncResponse.getRegion());
            }
            if (userPublicSyncResponse.hasPhotoThumbUrl()) {
                user.setHeadImgThumb(userPublicSyncResponse.getPhotoThumbUrl());
            }
            if (userPublicSyncResponse.hasPhotoOriginalUrl()) {
                user.setHeadImgOrignal(userPublicSyncResponse.getPhotoOriginalUrl());
            }
            // the assistant always sorts first
            user.setmSortNumber(-Float.MAX_VALUE);
            Log.d("UserManager", "Customer Service :" + user.toString());
            return user;
        }else{
            Log.w("UserManager","do not has a user name,"+userPublicSyncResponse.toString());
        }

        return null;
    }

    public User generateAStranger(Akeychat.StrangerInfo strangerInfo,String generateImmediately){
        if(strangerInfo == null){
            return null;
        }
        User user = null;

        // Any non-null value, whatever its content, builds a fresh User that is neither looked up
        // nor registered. Only null goes through getOneStrangerByName.
        if(generateImmediately != null) {
            user = new User();
            user.setName(strangerInfo.getUsername());
            user.setJID(getJidByName(strangerInfo.getUsername()));
        }else {
            user = getOneStrangerByName(strangerInfo.getUsername(), true);
        }
        if (strangerInfo.hasNickname()) {
            user.setNickName(strangerInfo.getNickname());
        }
        if (strangerInfo.hasSex()) {
            user.setGender(strangerInfo.getSex().toString());
        }
        if (strangerInfo.hasRemark()) {
            user.setRemark(strangerInfo.getRemark());
        }
        if (strangerInfo.hasRegion()) {
            user.setRegion(strangerInfo.getRegion());
        }
        if (strangerInfo.hasPhotoThumbUrl()) {
            user.setHeadImgThumb(strangerInfo.getPhotoThumbUrl());
        }
        if (strangerInfo.hasPhotoOriginalUrl()) {
            user.setHeadImgOrignal(strangerInfo.getPhotoOriginalUrl());
        }

        if (strangerInfo.hasAkeyid()) {
            user.setAkeyId(strangerInfo.getAkeyid());
        } else if(strangerInfo.hasSetAkeyidEmpty()){
            user.setAkeyId("");
        }

        if (strangerInfo.hasDepartmentId()) {
            user.setmDepartment(strangerInfo.getDepartmentId());
            // This path passes false, where the friend and self paths pass true.
            inflateUserDepartmentInfoAfterSetDepartmentId(user,false);
        }
        if (strangerInfo.hasGroup()) {
            user.setmGroup(strangerInfo.getGroup());
        }
        if (strangerInfo.hasSortNumber()) {
            user.setmSortNumber(strangerInfo.getSortNumber());
        }
        if (strangerInfo.hasDuty()) {
            user.setDuty(strangerInfo.getDuty());
        }
        // Unlike the friend path, the role is always written. A missing or empty role id resets it
        // to Role.DEFAULT even if the user already had one.
        if (strangerInfo.hasUserRoleId() && !TextUtils.isEmpty(strangerInfo.getUserRoleId())) {
            user.setUser_role_id(strangerInfo.getUserRoleId());
        } else {
            user.setUser_role_id(Role.DEFAULT);
        }
        if (strangerInfo.hasUserStatus()) {
            user.setAccountStatus(strangerInfo.getUserStatus().name());
        }
        if (strangerInfo.getNewGroupList().size() > 0) {
            List<Akeychat.GroupInfo> newGroupList = strangerInfo.getNewGroupList();
            List<OrgDepBean> newGroup = new ArrayList<>();
            for (Akeychat.GroupInfo groupInfo : newGroupList) {
                newGroup.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
            }
            user.setNewGroup(newGroup);
        }
        return user;
    }

    public User generateUserMePublicInfoBySyncResponse(Akeychat.UserPublicSyncResponse response){
        if(response == null){
            return  null;
        }
        User me;
        new ArrayList<>();

        // The same meUser object is reused and updated in place on every sync, so holders of the
        // reference see the new values.
        if (meUser == null) {
            meUser = new User();
            Log.i("UserManager", "new user me obj in sync-me:" + meUser.hashCode());
        }
        me = meUser;

        // Without a username nothing is applied and null is returned, though meUser has already
        // been created above.
        if (response.hasUsername()) {
            me.setName(response.getUsername());
            me.setJID((me.getName() + "@" + AccountManager.getInstance().getServer().getXmppDomain()));
        } else {
            return null;
        }
        if (response.hasVersioncode()) {
            me.setVersionCode(response.getVersioncode());
        }
        if (response.hasNickname()) {
            me.setNickName(response.getNickname());
        }
        if (response.hasSex()) {
            me.setGender(response.getSex().name());
        }
        if (response.hasRemark()) {
            me.setRemark(response.getRemark());
        }
        if (response.hasRegion()) {
            me.setRegion(response.getRegion());
        }
        if (response.hasPhotoThumbUrl()) {
            me.setHeadImgThumb(response.getPhotoThumbUrl());
        }
        if (response.hasPhotoOriginalUrl()) {
            me.setHeadImgOrignal(response.getPhotoOriginalUrl());
        }
        if (response.hasBindingId()) {
            me.setBindingID(response.getBindingId());
        }
        if (response.hasPublicKey()) {
            me.setPublicKey(response.getPublicKey());
        }
        if(response.hasShowPhoneSwitch()){
            me.setShowPhoneNumber(""+response.getShowPhoneSwitch());
        }
        if (response.hasAkeyid()) {
            me.setAkeyId(response.getAkeyid());
            Log.i("UserManager","my akey id is:"+ Base64Codec.encodeBytes(response.getAkeyid().getBytes()));
        } else if(response.hasSetAkeyidEmpty()){
            me.setAkeyId("");
        } else {
            Log.i("UserManager","my akey id is empty");
        }


        if (response.hasPasscode()) {
            me.setPasscodeSwitch(response.getPasscode());
        }
        if (response.hasScreenshotPunish()) {
            me.setScreenShotPunish(response.getScreenshotPunish());
        }
        if (response.hasDepartmentId()) {
            me.setmDepartment(response.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(me,true);
        }
        if (response.hasGroup()) {
            me.setmGroup(response.getGroup());
        }
        if (response.hasSortNumber()) {
            me.setmSortNumber(response.getSortNumber());
        }
        if (response.hasPublicKeyBundle()) {
            me.setmPubKeyBundle(response.getPublicKeyBundle());
        }
        if (response.hasDuty()) {
            me.setDuty(response.getDuty());
        }

        if(response.hasLabel()){
            me.setLabel(response.getLabel());
            me.formatLabels();
        }

        // The phone is passed to savePhone only when it differs from the one AccountManager
        // already holds.
        if(response.hasPhonenumber()){
            String phone = response.getPhonenumber();
            me.setPhone(response.getPhonenumber());
            if(!phone.equals(AccountManager.getInstance().getPhone())) {
                AccountManager.getInstance().savePhone(phone);
            }
        }
        if(response.hasWeixinNickname()){
            me.setWeChatNick(response.getWeixinNickname());
        }
        if(response.hasEmailAddress()){
            me.setEmailAddress(response.getEmailAddress());
        }
        if(response.hasThurayaId()){
            me.setThurayaId(response.getThurayaId());
        }
        if(response.hasBeidouId()){
            me.setBdsId(response.getBeidouId());
        }
        if(response.hasWhatsappId()){
            me.setWhatsAppId(response.getWhatsappId());
        }

        if (response.getNewGroupList().size()>0) {
            List<Akeychat.GroupInfo> newGroupList = response.getNewGroupList();
            List<OrgDepBean> newGroup = new ArrayList<>();
            for (Akeychat.GroupInfo groupInfo : newGroupList) {
                newGroup.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
            }
            me.setNewGroup(newGroup);
        }

        if (response.hasUserRoleId()) {
            me.setUser_role_id(response.getUserRoleId());
        } else {
            //服务端没有赋值时,设置默认值
            me.setUser_role_id(Role.DEFAULT);
        }

        Log.debug("abc值", response.toString());
        // The two punish lists use opposite senses. Here a true value removes the username from
        // getfRFriendList and false adds it. The list below adds on true and removes on false.
        // Entries are applied in order as changes to the existing sets, so a later entry for the
        // same username wins.
        if (response.getFriendReadonlyScreenshotPunishCount()>0) {
            List<Akeychat.FriendReadonlyScreenshotPunish> punishList = response.getFriendReadonlyScreenshotPunishList();
            for (Akeychat.FriendReadonlyScreenshotPunish item : punishList) {
                Log.debug("abc值", item.toString());
                if (item.getValue()) {
                    me.getfRFriendList().remove(item.getUsername());
                } else {
                    me.getfRFriendList().add(item.getUsername());
                }
            }
        }
        // True adds the username to getfFriendList and false removes it, the reverse of the
        // read-only list above.
        if (response.getFriendScreenshotPunishCount()>0) {
            List<Akeychat.FriendScreenshotPunish> punishList = response.getFriendScreenshotPunishList();
            for (Akeychat.FriendScreenshotPunish item : punishList) {
                if (item.getValue()) {
                    me.getfFriendList().add(item.getUsername());
                } else {
                    me.getfFriendList().remove(item.getUsername());

                }

            }
        }
        return me;
    }

    public UserBasicIQ getAStrangerFromServer(String username){

        UserBasicIQ info = new UserBasicIQ(username);

        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if(connection == null){
            Log.w("UserManager", "connection is null query user failed");
            return  null;
        }

        StanzaCollector collector =null;
        // The collector is created before the stanza is sent so a reply that arrives at once is
        // still caught.
        collector = connection.createStanzaCollector(new StanzaIdFilter(info.getStanzaId()));
        try{
            connection.sendStanza(info);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query user ");
            return  null;
        }
        UserBasicIQ result = null;
        try {
            // nextResult returns null on timeout. A reply of another type fails the cast and lands
            // in the catch. Every failure path, including a missing connection, yields null.
            result = (UserBasicIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        }catch (Exception e){
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) whenquery user result");
            return  null;
        }
        if(result == null){
            Log.w("UserManager", "response is null when  query user result");
            return  null;
        }
        return  result;
    }

    public List<Akeychat.UserPrivateWithString> getAliasList(){
        List<Akeychat.UserPrivateWithString> list = new ArrayList<>();
        if(contacters == null){
            Log.w("UserManager","contacter is null get null push status list");
            return list;
        }
        Iterator<String> itor = contacters.keySet().iterator();
        Akeychat.UserPrivateWithString.Builder builder = Akeychat.UserPrivateWithString.newBuilder();


        while(itor.hasNext()){
            String name = itor.next();
            // The customer-service account is skipped, as are contacts without a remark name
            // below.
            if("customerservice".equals(name)){
                Log.w("UserManager","akey xiaomi do not need caculate alias");
                continue;
            }
            User user = contacters.get(name);
            // ConcurrentHashMap holds no null values, so null here means the entry was removed
            // after the iterator returned its key.
            if(user == null){
                Log.w("UserManager","sorry his("+name+") info is null,skit him/her");
                continue;
            }
            String remarkName = user.getRemarkNickName();
            if(TextUtils.isEmpty(remarkName)){
                continue;
            }
            // One builder is reused. clear() drops the previous entry's fields, and build() yields
            // a separate message each time.
            builder.clear();
            builder.setWithId(getJidByName(name));
            builder.setValue(remarkName);
            list.add(builder.build());
        }
        return  list;
    }

    ArrayList<OrgNode> departmentNodes;
    ArrayList<OrgNode> hashNodes;
    ArrayList<OrgNode> letterNodes;

    public ArrayList<OrgNode> getAllOrgList() {
        ArrayList<OrgNode> officeList = new ArrayList<>();

        // Without a node map the result is an empty list, never null.
        if (orgNodeMap == null) {
            Log.w("UserManager", "empty nodes");
            return officeList;
        }

        ArrayList<OrgNode> orgList = new ArrayList<>();
        ArrayList<OrgNode> noGroupList = new ArrayList<>();
        Iterator<String> localKeys = orgNodeMap.keySet().iterator();
        // These lists are recreated on every call so nodes classified in an earlier call are not
        // appended again.
        departmentNodes = new ArrayList<>();
        hashNodes = new ArrayList<>();
        letterNodes = new ArrayList<>();
        while (localKeys.hasNext()) {
            OrgNode node = orgNodeMap.get(localKeys.next());
            // Nodes without a user go to officeList. User nodes with parent "0" go through
            // classifyOrgNode, and all other user nodes go into orgList.
            if (node!= null && node.getmUser() == null) {
                officeList.add(node);
            } else if (node!= null && node.getmUser() != null) {
                if ("0".equals(node.mParentId)) {//要家到一个已知的根列表里
                    classifyOrgNode(node);
                } else {
                    orgList.add(node);
                }
            }

        }
        Collections.sort(officeList, new PinyinComparator());
        Collections.sort(orgList, new PinyinComparator());
        Collections.sort(departmentNodes, new OrgComparator(1));
        Collections.sort(letterNodes, new OrgComparator(0));
        // The result order is non-root user nodes, office nodes, departmentNodes, letterNodes,
        // then hashNodes, which are left unsorted.
        orgList.addAll(officeList);
        orgList.addAll(departmentNodes);
        orgList.addAll(letterNodes);
        orgList.addAll(hashNodes);
        return orgList;
    }

    public j_2<ArrayList<OrgNode>> getAllOrgListWithRx() {
        // getAllOrgList runs as soon as this method is called, before its result is wrapped.
        return j_2.just(getAllOrgList());
    }



    public String getAvailablePlatform(String userName) {
        if(TextUtils.isEmpty(userName)){
            return StringUtils.getStrByResId(StringRes.offline);
        }
        List<Resourcepart> p = resourcesByJid.get(getBareJid(userName));
        if(p == null){
            return StringUtils.getStrByResId(StringRes.offline);
        }else {
            boolean hasDesktop = false;
            boolean hasMobile = false;
            boolean bNoResource = false;
            // Desktop wins over mobile, which wins over a resource with empty text. For example,
            // resources "desktop.win" and "android" give desktop_online, while "android" alone
            // gives phone_online. An empty resource list gives offline.
            for (Resourcepart resource : p) {
                String desc = resource.toString();
                if (desc.startsWith("desktop.")) {
                    hasDesktop = true;
                }else if(!TextUtils.isEmpty(desc)){
                    hasMobile = true;
                }else{
                    bNoResource = true;
                }
            }
            if(hasDesktop){
                return StringUtils.getStrByResId(StringRes.desktop_online);
            }else if(hasMobile){
                return StringUtils.getStrByResId(StringRes.phone_online);
            }else if(bNoResource) {
                return StringUtils.getStrByResId(StringRes.online);
            }else{
                return StringUtils.getStrByResId(StringRes.offline);
            }
        }
    }

    public int getContactCount(){
        if(contacters == null){
            return 0;
        }
        // With customer service hidden, one entry is subtracted, plus one more when "operator" is
        // present. For example, 10 keys including "operator" count as 8.
        if(AccountManager.isNeedHideCustomServiceUI() && contacters.keySet().size() != 0) {
            return contacters.keySet().size() - (contacters.containsKey("operator") ? 2:1);
        }else{
            return contacters.keySet().size();
        }
    }




}
