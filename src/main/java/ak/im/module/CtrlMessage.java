package ak.im.module;

/** The control message types (message.prop.ctrl.msgtype) that carry a file. */
public class CtrlMessage {

	public static boolean isAttachmentMsg(String ctrlMsgType) {
		return "image".equals(ctrlMsgType) || "audio".equals(ctrlMsgType) || "video".equals(ctrlMsgType)
				|| "file".equals(ctrlMsgType) || "emoticon".equals(ctrlMsgType) || "folder".equals(ctrlMsgType);
	}
}
