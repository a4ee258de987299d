package ak.im.modules.redpacket;

public class SendRedPackageActivity {
	// CTORS []
	// OTHER None start(IBaseActivity, String, String)
}
