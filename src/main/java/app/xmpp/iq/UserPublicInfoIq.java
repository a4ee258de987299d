/*
 * Pushes changes to the user's public information with a userpublicinfo set IQ and decodes the
 * UserPublicSetResponse. The caller fills a UserPublicSetRequest builder and passes it to the
 * request constructor, which addresses the configured domain. The builder is built only when the
 * IQ is serialized. UserPublicInfoProvider creates an empty instance and feeds each text node to
 * parseResults until the closing userpublicinfo tag. getUserPublicSetResponse then returns the
 * reply.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 *
 * 客户端主动修改用户公开信息
 * 
 **/
public class UserPublicInfoIq extends IQ {
	private static final String TAG = "j6";
	boolean isRequest;
	/**
	 * Held unbuilt, so fields set on it after construction but before sending still go out.
	 */
	private Akeychat.UserPublicSetRequest.Builder requestBuilder;
	private String resultText;
	private Akeychat.UserPublicSetResponse response;

	public UserPublicInfoIq(Akeychat.UserPublicSetRequest.Builder requestBuilder){
		super("userpublicinfo","http://akey.im/protocol/xmpp/iq/userpublicinfo"  );
		this.isRequest = true;
		setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		this.requestBuilder = requestBuilder;
	}
	
	public UserPublicInfoIq(){
		super("userpublicinfo","http://akey.im/protocol/xmpp/iq/userpublicinfo");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if(this.isRequest){
			// requestBuilder must be non-null at this point. Only the request constructor sets it.
			xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(requestBuilder.build().toByteArray()));
		}else{
			xml.optElement("req", this.resultText);
		}
		return xml;
	}

	public Akeychat.UserPublicSetResponse getUserPublicSetResponse() {
		return response;
	}

	/**
	 * The log line reads the return code, version code and description. A decode failure is
	 * printed, and response keeps its previous value.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			response = Akeychat.UserPublicSetResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
			Log.i(TAG, "we get result:" + resultText + " return_code :" + response.getResult().getReturnCode() + ",ver_code:" + response.getVersioncode() + " " + "description:"+response.getResult().getDescription());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 *
	 * The Class is a provider that parses these IQ
	 * responses.
	 * 
	 **/
	public static class UserPublicInfoProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			UserPublicInfoIq res = new UserPublicInfoIq();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					res.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("userpublicinfo")) {
					done = true;
				}
			}
			return res;
		}
	}
	
}
