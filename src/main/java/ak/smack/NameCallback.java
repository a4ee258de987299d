package ak.smack;

import java.io.Serializable;

import app.xmpp.iq.Callback;

@SuppressWarnings("serial")
public class NameCallback implements Callback, Serializable {

	// Default message to display.
	private String prompt;

	// Default name selected by application
	private String defaultName;

	// name entered in by user
	private String name;

	private static final long serialVersionUID = 3770938795909392253L;

	/**
	 * Creates an instance of NameCallback with the provided prompt string.
	 * 
	 * @param prompt
	 *            text to prompt user for name.
	 * @exception IllegalArgumentException
	 *                - if the prompt is null or its length 0.
	 * */
	public NameCallback(String prompt) {
		setPrompt(prompt);
	}

	public NameCallback(String prompt, String defaultName) {
		setPrompt(prompt);
		setDefaultName(defaultName);
	}

	private void setDefaultName(String defaultName) {
		if (null == defaultName || 0 == defaultName.length()) {
			throw new IllegalArgumentException(
					"auth.1E"); //$NON-NLS-1$
		}
		this.defaultName = defaultName;
	}

	private void setPrompt(String prompt) {
		if (null == prompt || 0 == prompt.length()) {
			throw new IllegalArgumentException(
					"auth.14"); //$NON-NLS-1$
		}
		this.prompt = prompt;
	}

	/**
	 * Return the default name.
	 * 
	 * @return the default name. null if not provided.
	 */
	public String getDefaultName() {
		return defaultName;
	}

	/**
	 * Return the name parameter
	 * 
	 * @return the retrieved name. Could be null if <code>setName</code> has
	 *         not yet been called.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return the prompt.
	 * 
	 * @return the prompt.
	 */
	public String getPrompt() {
		return prompt;
	}

	/**
	 * set the name
	 * 
	 * @param name
	 *            name value.
	 */
	public void setName(String name) {
		this.name = name;
	}

}
