package ak.im.ui.view;

import app.ids.StringRes;
import im.utils.StringUtils;

/**
 * The text of a vote's type. The type is the number of options a voter may pick: 1 is a single
 * choice, more lets the voter pick up to that many, but never more than the vote has options.
 */
public final class VoteTypeDescriber {
    private VoteTypeDescriber() {
    }

    public static String getDescriptionByVoteType(int voteType, int optionsCount) {
        if (voteType <= 1) {
            return StringUtils.getStrByResId(StringRes.vote_type_single);
        }
        return StringUtils.getStrByResId(StringRes.screens_vote_up_to, Math.min(voteType, optionsCount));
    }
}
