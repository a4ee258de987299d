package app.event;

import ak.im.module.PhotoModel;
import java.util.ArrayList;

/**
 * Result of the image preview: the selected photos.
 */
public class PreviewResultEvent {
    public final ArrayList<PhotoModel> photos;

    public PreviewResultEvent(ArrayList<PhotoModel> photos) {
        this.photos = photos;
    }
}
