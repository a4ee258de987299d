package ak.im.modules.dlp;

import java.util.List;

public class DlpDialogFactory {
	// CTORS []
	// OTHER DlpDialog newInstance(NewBroadcastActivity, String, List<String>, boolean, <null>)
}
