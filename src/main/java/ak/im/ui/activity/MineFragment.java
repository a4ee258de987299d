package ak.im.ui.activity;

/**
 * The "mine" tab of the main screen under the name MainActivity and BaseFragment use: it is
 * ConversationFragment (the profile, AK id, QR code, enterprise, role-gated entries, feedback
 * badge and update notice), which logs itself as MineFragment.
 */
public class MineFragment extends ConversationFragment {
}
