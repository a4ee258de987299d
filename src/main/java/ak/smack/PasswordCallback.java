package ak.smack;

import java.io.Serializable;
import java.util.Arrays;

import app.xmpp.iq.Callback;

@SuppressWarnings("serial")
public class PasswordCallback implements Callback, Serializable {

    // Prompt used to request the password
    private String prompt;

    // true is the password is displayed as it is entered
    boolean echoOn;

    // Password entered by the user
    private char[] password;

    /**
     * The serialization UID constant.
     */
    private static final long serialVersionUID = 2267422647454909926L;

    /**
     * constructs the PasswordCallback.
     * 
     * @param prompt
     *            the prompt used to request the password.
     * @param echoOn
     *            true if the password can be displayed as it is entered.
     * @exception IllegalArgumentException
     *                - if prompt is null or an empty string.
     */
    public PasswordCallback(String prompt, boolean echoOn) {
        setPrompt(prompt);
        this.echoOn = echoOn;
    }

    private void setPrompt(String prompt) throws IllegalArgumentException {
        if (null == prompt || 0 == prompt.length()) {
            throw new IllegalArgumentException(
            		"auth.14"); //$NON-NLS-1$
        }
        this.prompt = prompt;
    }

    /**
     * Overwrite the stored password with zeros.
     */
    public void clearPassword() {
        if (null != password) {
            Arrays.fill(password, (char) 0);
        }
    }

    /**
     * Return a copy of the password value if it exists.
     * 
     * @return the password or null.
     */
    public char[] getPassword() {
        if (null != password) {
            char[] buffer = new char[password.length];
            System.arraycopy(password, 0, buffer, 0, buffer.length);
            return buffer;
        }
        return null;
    }

    /**
     * return the prompt.
     * 
     * @return the prompt used to request the password
     */
    public String getPrompt() {
        return prompt;
    }

    /**
     * Check if the password is to be displayed as it is entered.
     * 
     * @return true if the password can be displayed as it is entered.
     */
    public boolean isEchoOn() {
        return echoOn;
    }

    /**
     * set the raw data of password.
     * 
     * @param password
     *            the password.
     */
    public void setPassword(char[] password) {
        if (null == password) {
            this.password = password;
            return;
        }
        this.password = new char[password.length];
        System.arraycopy(password, 0, this.password, 0, this.password.length);
    }

}
