package ak.im.ui.view;

import android.widget.ListAdapter;

import java.util.List;

/** A list adapter over beans (users, groups, chat histories); the beans are in row order. */
public interface BeanListAdapter extends ListAdapter {
    List<Object> getBeans();
}
