package ak.smack;

import app.xmpp.iq.Callback;

/**
 * Offers the realms a server named when it named more than one; no selection keeps the first.
 */
public class RealmChoiceCallback implements Callback {
    private final String[] choices;
    private int selected = 0;

    public RealmChoiceCallback(String[] choices) {
        this.choices = choices;
    }

    public String[] getChoices() {
        return choices;
    }

    public void setSelectedIndex(int selected) {
        this.selected = selected;
    }

    public int getSelectedIndex() {
        return selected;
    }
}
