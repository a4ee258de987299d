package app.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A screen whose list a presenter fills: the presenter makes the adapter and hands it over.
 */
public interface RecyclerViewHost {
    RecyclerView recyclerView();

    void inflateRecyclerView(RecyclerView.Adapter adapter);
}
