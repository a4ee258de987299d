/*
 * Changes properties of a group chat room in a "mucroom" updatenew set IQ, and decodes the
 * MucRoomSetPropertiesResponse it returns. Callers give the room name and two arrays:
 * paramNames[i] names a property and paramValues[i] holds its value as text.
 * getIQChildElementBuilder walks the names and converts each value to the type its
 * MucRoomSetPropertiesRequest field needs. For the manager and banned-speaker lists, it rebuilds
 * the whole list from the Group cached by GroupManager. The result is Base64-encoded into <req>,
 * and the nested provider decodes replies through parseResults.
 */
package app.xmpp.iq;

import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.ids.ActionRes;

/**
 * we use this sdkpacket to updatemembers mucroom info or list
 */

public class UpdateGroupInfoIQ extends IQ {

    private final String tag = "UpdateGroupInfoExtension";
    private Akeychat.MucRoomSetPropertiesResponse response;
    /**
     * Package-private and false by default. Only the public constructor sets it, so instances
     * built by the provider take the result branch.
     */
    boolean isRequest;

    public Akeychat.MucRoomSetPropertiesResponse getmUpdateResult() {
        return response;
    }

    private final String mucRoomName;
    private String[] paramNames;
    private String[] paramValues;


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.MucRoomSetPropertiesRequest.Builder builder = Akeychat.MucRoomSetPropertiesRequest.newBuilder();
            builder.setMucroommname(mucRoomName);
            // Index into paramValues that advances once per name, including names no branch
            // recognises, so the i-th name reads the i-th value.
            int ix = 0;
            // Names are compared exactly, except allow_group_muc, and names that match no branch
            // are skipped. Builder setters overwrite, so a repeated name keeps its last value.
            for (String paramName : paramNames) {
                if ("subject".equals(paramName)) {
                    builder.setSubject(paramValues[ix]);
                } else if ("news".equals(paramName)) {
                    builder.setNews(paramValues[ix]);
                } else if ("security".equals(paramName)) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; null,
                    // "1" or "yes" all give false. The same holds for every boolean property
                    // below.
                    boolean securited = Boolean.parseBoolean(paramValues[ix]);
                    builder.setSecurity(securited);
                } else if ("avatarUrl".equals(paramName)) {
                    String url = paramValues[ix];
                    builder.setAvatarUrl(url);
                } else if ("only_owner_voice".equals(paramName)) {
                    boolean onlyOwnerCanVoice = Boolean.parseBoolean(paramValues[ix]);
                    builder.setOnlyOwnerVoice(onlyOwnerCanVoice);
                } else if ("only_audio".equals(paramName)) {
                    boolean onlyAudio = Boolean.parseBoolean(paramValues[ix]);
                    builder.setOnlyAudio(onlyAudio);
                } else if ("akeyid".equals(paramName)) {
                    String akeyid = paramValues[ix];
                    builder.setAkeyid(akeyid);
                } else if ("akeyidsearchswitch".equals(paramName)) {
                    boolean searchable = Boolean.parseBoolean(paramValues[ix]);
                    builder.setAkeyidsearch(searchable);
                } else if ("screenshot_punish".equals(paramName)) {
                    boolean screenshotPunish = Boolean.parseBoolean(paramValues[ix]);
                    // Turning screenshot punishment on also turns on the read-only variant, unless
                    // AppConfigManager reports the server as older than
                    // SCREENSHOT_PUNISH_SERVER_VERSION. Turning it off leaves the read-only field
                    // alone. A read_screenshot_punish entry later in the arrays overrides what is
                    // set here.
                    if (screenshotPunish && !AppConfigManager.getInstance().isOldServer(ActionRes.SCREENSHOT_PUNISH_SERVER_VERSION)) {
                        builder.setReadonlyScreenshotPunish(true);
                    }
                    builder.setScreenshotPunish(screenshotPunish);
                } else if ("read_screenshot_punish".equals(paramName)) {
                    boolean screenshot_punish_only_read = Boolean.parseBoolean(paramValues[ix]);
                    builder.setReadonlyScreenshotPunish(screenshot_punish_only_read);
                } else if ("public_group".equals(paramName)) {
                    boolean isPublic = Boolean.parseBoolean(paramValues[ix]);
                    builder.setIsPublic(isPublic);
                } else if ("black_board".equals(paramName)) {
                    boolean memberSendTopMessage = Boolean.parseBoolean(paramValues[ix]);
                    builder.setMemberSendTopMessage(memberSendTopMessage);
                } else if ("group_manager".equals(paramName)) {
                    // The room is looked up by simple name. If it is not cached, the entry is
                    // skipped, and ix is advanced by hand because continue bypasses the increment
                    // at the end of the loop.
                    Group g = GroupManager.getInstance().getGroupBySimpleName(mucRoomName);
                    if (g == null) { ix++; continue; }
                    List<String> normalmanagers = new ArrayList<>();
                    // Rebuilds the full manager list: paramValues[ix] is a member name and
                    // paramValues[ix + 1] a flag. With the flag false, that member is dropped;
                    // with it true, the current managers are kept and the member appended.
                    // Example: managers {a, b} with values "b","false" gives [a]; with "c","true"
                    // it gives [a, b, c].
                    for (String manager : g.getmGroupManagerMap().keySet()) {
                        if (!Boolean.parseBoolean(paramValues[ix + 1]) && manager.equals(paramValues[ix])) {
                            continue;
                        }
                        normalmanagers.add(manager);
                    }
                    if (Boolean.parseBoolean(paramValues[ix + 1])) {
                        normalmanagers.add(paramValues[ix]);
                    }
                    // Removing the last manager leaves an empty list. That case is flagged through
                    // setEmptyMucroomManagers(true), since an empty repeated field carries nothing
                    // on the wire.
                    if (normalmanagers.size() < 1) {
                        builder.setEmptyMucroomManagers(true);
                    } else {
                        builder.setEmptyMucroomManagers(false);
                    }
                    for (String ma : normalmanagers) {
                        builder.addMucroomManagers(ma);
                    }
                } else if ("join_direct".equals(paramName)) {
                    //auto_request_agree
                    boolean rArgree = Boolean.parseBoolean(paramValues[ix]);
                    builder.setAutoRequestAgree(rArgree);
                } else if ("remoteDestroyAllowed".equals(paramName)) {
                    //remote_destroy_allowed
                    boolean remoteDestroy = Boolean.parseBoolean(paramValues[ix]);
                    builder.setRemoteDestroyAllowed(remoteDestroy);
                } else if ("memberHide".equals(paramName)) {
                    boolean mhide = Boolean.parseBoolean(paramValues[ix]);
                    builder.setMemberHide(mhide);
                } else if ("forbidden_check_mem_info".equals(paramName)) {
                    boolean banViewMemberInfo=Boolean.parseBoolean(paramValues[ix]);
                    builder.setBanViewMemberInfo(banViewMemberInfo);
                }else if ("forbidden_burn".equals(paramName)) {
                    boolean forbiddenBurn=Boolean.parseBoolean(paramValues[ix]);
                    builder.setForbiddenBurn(forbiddenBurn);
                } else if ("ban_speak_mems".equals(paramName)) {
                    Group g = GroupManager.getInstance().getGroupBySimpleName(mucRoomName);
                    if (g == null) { ix++; continue; }
                    List<String> temps = new ArrayList<>();
                    // Applies the same add-or-remove rebuild to the members banned from speaking,
                    // with the member at ix and the flag at ix + 1.
                    for (String manager : g.getBanSpeakMembers()) {
                        if (!Boolean.parseBoolean(paramValues[ix + 1]) && manager.equals(paramValues[ix])) {
                            continue;
                        }
                        temps.add(manager);
                    }
                    if (Boolean.parseBoolean(paramValues[ix + 1])) {
                        temps.add(paramValues[ix]);
                    }
                    // As with managers, an empty result is sent as an explicit flag.
                    if (temps.size() < 1) {
                        builder.setEmptyBanSpeakMembers(true);
                    } else {
                        builder.setEmptyBanSpeakMembers(false);
                    }
                    for (String ma : temps) {
                        builder.addBanSpeakMembers(ma);
                    }
                } else if ("group_info_prohibited".equals(paramName)) {
                    boolean forbid = Boolean.parseBoolean(paramValues[ix]);
                    builder.setGroupInfoProhibited(forbid);
                } else if ("group_info_allow_members_vote".equals(paramName)) {
                    boolean allowVoteByMembers = Boolean.parseBoolean(paramValues[ix]);
                    builder.setAllowMembersVote(allowVoteByMembers);
                } else if ("group_nickname_prohibited".equals(paramName)) {
                    boolean forbidv = Boolean.parseBoolean(paramValues[ix]);
                    builder.setForbidModGroupNickname(forbidv);
                } else if ("sign_in_switch".equals(paramName)) {
                    builder.setSignInSwitch(Boolean.parseBoolean(paramValues[ix]));
                } else if ("sign_in_public".equals(paramName)) {
                    builder.setSignInPublic(Boolean.parseBoolean(paramValues[ix]));
                } else if ("sign_in_auto".equals(paramName)) {
                    builder.setSignInAuto(Boolean.parseBoolean(paramValues[ix]));
                } else if ("sign_in_message".equals(paramName)) {
                    builder.setSignInMessage(paramValues[ix]);
                } else if ("leave_group_remind".equals(paramName)) {
                    boolean remindLeaveGroup = Boolean.parseBoolean(paramValues[ix]);
                    builder.setLeaveGroupRemind(remindLeaveGroup);
                } else if ("group_allow_send_card".equals(paramName)) {
                    boolean allowSendCards = Boolean.parseBoolean(paramValues[ix]);
                    builder.setAllowMembersSendCards(allowSendCards);
                } else if ("group_speak_frequency".equals(paramName)) {
                    Log.d("UpdateGroupInfoExtension", "send message limit value is " + paramValues[ix]);
                    // The value must be a decimal integer, or parseInt throws
                    // NumberFormatException. The number is then mapped to a SendMessageLimit
                    // constant by its protobuf number.
                    builder.setSendMessageLimit(Akeychat.SendMessageLimit.valueOf(Integer.parseInt(paramValues[ix])));
                } else if ("group_message_store_day".equals(paramName)) {
                    // Integer.valueOf also throws on non-numeric text; the result is unboxed to
                    // the int the setter takes.
                    int days = Integer.valueOf(paramValues[ix]);
                    builder.setGroupMessageStoreDay(days);
                } else if ("allow_group_muc".equalsIgnoreCase(paramName)) {
                    boolean allow = Boolean.parseBoolean(paramValues[ix]);
                    builder.setAllowMembersVoip(allow);
                }
                ix++;
            }

            // The request is built once, after every name has been applied, so the logged and
            // encoded request shows the final value of each field.
            Akeychat.MucRoomSetPropertiesRequest updatenew = builder.build();
            Log.debug("UpdateGroupInfoExtension", "updatenew is " + updatenew.toString());
            xml.optElement("req", Base64Codec.encodeBytes(updatenew.toByteArray()));
        } else {
            // This writes the decoded response object rather than raw text, because this class
            // keeps no copy of the raw text.
            xml.optElement("result", response);
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            //here we parse result text to update code
            String text = parser.getText();
            // On a decode failure, the warning below is logged and response keeps its previous
            // value, which is null for a fresh instance.
            response = Akeychat.MucRoomSetPropertiesResponse.parseFrom(Base64Codec.decode(text));
            Log.i(tag, "update reuslt:" + response.getListversioncode() + ",txt:" + text + ",return code:"
                    + response.getResult().getReturnCode());
        } catch (Exception ex) {
            Log.w(tag, "encounter excp in parse results" + ex.getMessage());
        }
    }

    /**
     * Called from the provider. It sets no type, target or sender, and the null arrays are never
     * read because isRequest stays false.
     */
    private UpdateGroupInfoIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew");
        this.mucRoomName = null;
        this.paramNames = null;
        this.paramValues = null;
    }

    public UpdateGroupInfoIQ(String body, String[] paramNames, String[] paramValues) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew");
        setType(Type.set);
        this.isRequest = true;
        // The target is the configured XMPP domain and the sender is the signed-in user's JID.
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.mucRoomName = body;
        // If either array is null, construction stops with a RuntimeException that prints both
        // references.
        if (paramNames == null || paramValues == null) {
            throw new RuntimeException("akeychat-illegal arguments,p:" + paramNames + "," + "v:" + paramValues);
        }
        this.paramNames = paramNames;
        this.paramValues = paramValues;
    }

    public static class UpdateGroupInfoIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            UpdateGroupInfoIQ iq = new UpdateGroupInfoIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Each text node decodes the response again, and the loop ends at the closing
                // mucroom tag.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("mucroom")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

}
