/*
 * Shows a decoded image file at the full width of a vertical scroll view, with its height
 * following the picture, so a tall image scrolls; a click listener set on the preview also answers
 * taps on the image.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * Shows a long image at the full screen width, scrolled vertically.
 */
public class PhotoPreview extends ScrollView {
    private final ImageView imageView;

    public PhotoPreview(Context context) {
        this(context, null);
    }

    public PhotoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        // With the wrap-content height, this lets the view's height follow the bitmap's aspect
        // ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void displayImageByPath(String path) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Taps mostly land on the image, so it gets the same listener.
        imageView.setOnClickListener(l);
    }
}
