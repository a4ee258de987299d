/*
 * Queries orders with a queryorder get IQ whose request body is an empty QueryOrderRequest, and
 * decodes the QueryOrderResponse the server returns. QueryOrderProvider builds an empty instance
 * and hands each text node to parseResults until the closing queryorder tag. getmResponse then
 * returns the decoded response.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 *
 * 查询订单
 * 
 **/
public class QueryOrderIq extends IQ {
	private final String tag = QueryOrderIq.class.getSimpleName();
	private boolean isRequest;
	private String resultText;
	private Akeychat.QueryOrderResponse response;

	/**
	 * Marks the IQ as a request addressed to the configured domain, whatever string is passed in.
	 */
	public QueryOrderIq(String nullStr){
		super("queryorder", "http://akey.im/protocol/xmpp/iq/queryorder");
		this.isRequest = true;
		setType(Type.get);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

	public QueryOrderIq(){
		super("queryorder", "http://akey.im/protocol/xmpp/iq/queryorder");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if(this.isRequest){
			Akeychat.QueryOrderRequest.Builder req = Akeychat.QueryOrderRequest.newBuilder();
			// The request has no fields, so only the element's presence tells the server what is
			// being asked.
			xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
		}else{
			xml.optElement("result",resultText);
		}
		return xml;
	}

	public Akeychat.QueryOrderResponse getmResponse() {
		return response;
	}

	/**
	 * Decoding is split into two steps, and a failure in either one is printed while response
	 * keeps its previous value.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			byte[] data = Base64Codec.BytesCodec.decode(resultText);
			response = Akeychat.QueryOrderResponse.parseFrom(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The Class is a provider that parses these IQ
	 * responses.
	 */
	public static class QueryOrderProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			QueryOrderIq res = new QueryOrderIq();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					res.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG
				&& parser.getName().equals("queryorder")) {
					done = true;
				}
			}
			return res;
		}
	}
}
