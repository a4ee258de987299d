package ak.im.modules.dlp;

import java.util.List;

public class DLPManger {
	private List<String> nullDLPInfo;
	// CTORS []
	public void setNullDLPInfo(List<String> nullDLPInfo) { this.nullDLPInfo = nullDLPInfo; }
	// OTHER None setUserDLPIcon(ImageView, boolean)
	// OTHER boolean showDLPSourceFile(ChatMessage)
}
