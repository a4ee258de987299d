/*
 * Builds and parses the allinfosync IQ, which sends the client's last known version code for each
 * sync category and receives the server's AllSyncResponse. The request constructor takes a
 * SparseArray of version codes keyed by category and addresses the IQ to the configured XMPP
 * domain. getIQChildElementBuilder turns each recognized key into the matching protobuf
 * sub-request and encodes the whole AllSyncRequest as text inside a req element.
 * AllInfoSyncProvider builds an empty instance and passes every text node inside allinfosync to
 * parseResults. getmAllSyncResponse then returns what was decoded.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 *
 * 所有信息同步
 * 
 **/
public class AllInfoSyncIq extends IQ {
	private static final String TAG = "j";
	/**
	 * Category key mapped to the version code the client already holds for that category. The
	 * server compares its own data against these codes.
	 */
	private SparseArray<Long> syncVersions;
	private boolean isRequest;
	private String resultText;
	private Akeychat.AllSyncResponse response;
	/**
	 * A null map is rejected so a request always has something to walk. The destination is read
	 * from AppConfigManager's current server when the IQ is constructed, not when it is sent.
	 */
	public AllInfoSyncIq(SparseArray<Long> syncInfos) {
		super("allinfosync", "http://akey.im/protocol/xmpp/iq/allinfosync");
		if(syncInfos == null){
			throw new IllegalArgumentException("sync info shouldnot be null");
		}
		this.isRequest = true;
		this.syncVersions = syncInfos;
		setType(Type.get);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	/**
	 * Used by the provider. isRequest stays false and no destination is set, because the instance
	 * only holds a parsed reply.
	 */
	public AllInfoSyncIq(){
		super("allinfosync", "http://akey.im/protocol/xmpp/iq/allinfosync");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Finishes the half-open child tag before the req or result element is appended.
		xml.append(">");
		if(this.isRequest){
			Akeychat.AllSyncRequest.Builder req = Akeychat.AllSyncRequest.newBuilder();
			if(this.syncVersions !=null){
				for(int i =0;i<this.syncVersions.size();i++){
					int type = this.syncVersions.keyAt(i);
					// Each key selects one sub-request. For example, {4: 120, 7: 0} yields a
					// friends sync request at version 120 and a channels sync request at version
					// 0. Keys not listed here, such as 10, add nothing.
					switch (type) {
					case 1:
						Akeychat.SingleObjectSyncRequest.Builder syncRequest = Akeychat.SingleObjectSyncRequest.newBuilder();
						syncRequest.setVersioncode(this.syncVersions.get(type));
						req.setMyPublicSync(syncRequest);
						break;
					case 2:
						Akeychat.SingleObjectSyncRequest.Builder syncRequest_private = Akeychat.SingleObjectSyncRequest.newBuilder();
						syncRequest_private.setVersioncode(this.syncVersions.get(type));
						req.setMyPrivateSync(syncRequest_private);
						break;
					case 3:
						Akeychat.SingleObjectSyncRequest.Builder syncRequest_xiaomi = Akeychat.SingleObjectSyncRequest.newBuilder();
						syncRequest_xiaomi.setVersioncode(this.syncVersions.get(type));
						req.setAkeyXiaomiSync( syncRequest_xiaomi);
						break;
					case 4:
						Akeychat.FriendsSyncRequest.Builder friendsSyncRequest = Akeychat.FriendsSyncRequest.newBuilder();
						friendsSyncRequest.setVersioncode(this.syncVersions.get(type));
						req.setFriendsSyncRequest(friendsSyncRequest);
						break;
					case 5:
						Akeychat.MucRoomsSyncRequest.Builder roomSyncRequest = Akeychat.MucRoomsSyncRequest.newBuilder();
						roomSyncRequest.setVersioncode(this.syncVersions.get(type));
						req.setMucroomsSyncRequest(roomSyncRequest);
						break;
					case 6:
						Akeychat.SingleObjectSyncRequest.Builder licenseConfigSyncRequest = Akeychat.SingleObjectSyncRequest.newBuilder();
						licenseConfigSyncRequest.setVersioncode(this.syncVersions.get(type));
						req.setLicenseConfigSync(licenseConfigSyncRequest);
						break;
					case 7:
						Akeychat.ChannelsSyncRequest.Builder channelRequest = Akeychat.ChannelsSyncRequest.newBuilder();
						channelRequest.setVersioncode(this.syncVersions.get(type));
						req.setChannelsSync(channelRequest);
						break;
					case 8:
						Akeychat.GlobalParamsSyncRequest.Builder globalParamsSyncRequest = Akeychat.GlobalParamsSyncRequest.newBuilder();
						globalParamsSyncRequest.setVersioncode(this.syncVersions.get(type));
						// The global-params sub-request alone also declares support for the second
						// form of document read-only info. It does so on every sync, whatever the
						// version code.
						globalParamsSyncRequest.setSupportDocReadOnlyInfoV2(true);
						req.setGlobalParamsSync(globalParamsSyncRequest);					
						break;
					case 9:
						Akeychat.ServersSyncRequest.Builder servers_request = Akeychat.ServersSyncRequest.newBuilder();
						servers_request.setVersioncode(this.syncVersions.get(type));
						req.setServersSyncRequest(servers_request);
						break;
					case 11:
						Akeychat.RolesSyncRequest.Builder roleSyncRequest = Akeychat.RolesSyncRequest.newBuilder();
						roleSyncRequest.setVersioncode(this.syncVersions.get(type));
						req.setRolesSyncRequest(roleSyncRequest);
						break;
					case 12:
						Akeychat.FavouriteImagesSyncRequest.Builder favouriteSyncRequest = Akeychat.FavouriteImagesSyncRequest.newBuilder();
						favouriteSyncRequest.setVersioncode(this.syncVersions.get(type));
						req.setFavouriteImagesSyncRequest(favouriteSyncRequest);
						break;
					}
				}
			}
			// The request is sent even when no key matched, as the encoding of an AllSyncRequest
			// with no sub-requests set.
			xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
		}else{
			xml.optElement("result", this.resultText);
		}
		return xml;
	}

	public Akeychat.AllSyncResponse getmAllSyncResponse() {
		return this.response;
	}

	/**
	 * Failures are only printed, leaving response as it was. The log line reads the channels
	 * sub-response, which protobuf returns as a default instance when the server left it out.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			this.resultText = parser.getText();
			this.response = Akeychat.AllSyncResponse.parseFrom(Base64Codec.BytesCodec.decode(this.resultText));
			Log.i(TAG, "we get result:,channel ver_code:" + this.response.getChannelsSyncResponse().getVersioncode());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static class AllInfoSyncProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			// Reads events until the closing allinfosync tag. Every text node in between is handed
			// to parseResults, so a later successful decode replaces an earlier one.
			AllInfoSyncIq res = new AllInfoSyncIq();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					res.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG
				&& parser.getName().equals("allinfosync")) {
					done = true;
				}
			}
			return res;
		}
	}
}
