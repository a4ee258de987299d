/*
 * Holds a titled group of items of type T, exposed both as public fields and through plain getters
 * and setters.
 */
package ak.im.ui.view;

import java.util.List;

public class Section<T> {
    public String title;
    public List<T> items;

    public List<T> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
