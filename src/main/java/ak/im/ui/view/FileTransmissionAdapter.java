package ak.im.ui.view;

import adapter.ListTransmissionAdapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * The files being sent in a chat, as a list of uploads like a form's attachments.
 */
public class FileTransmissionAdapter extends ListTransmissionAdapter {
    public FileTransmissionAdapter(Context context) {
        super(context, new ArrayList<>());
    }
}
