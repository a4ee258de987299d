package ak.im.modules.dlp;

public class DlpDialog {
	// CTORS []
	// OTHER None dismiss()
	// OTHER None setSendDirectlyListener((v)->sendD[...]g,  v))
}
