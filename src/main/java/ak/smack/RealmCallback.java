package ak.smack;

import app.xmpp.iq.Callback;

/**
 * Asks for the realm of a DIGEST exchange; the default is the realm the server offered.
 */
public class RealmCallback implements Callback {
    private final String prompt;
    private final String defaultText;
    private String text;

    public RealmCallback(String prompt, String defaultText) {
        this.prompt = prompt;
        this.defaultText = defaultText;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
