package app.view;

import ak.im.ui.view.MessageListAdapter;

/** A screen whose message list shows the progress of attachment downloads. */
public interface AttachListView {
    MessageListAdapter getAdapter();
}
