package ak.im.module;

/** An entry of a user's or group's action menu: its label and what choosing it does. */
public class AKeyMenuOperation {
	private final String name;
	private final Runnable action;

	public AKeyMenuOperation(String name, Runnable action) {
		this.name = name;
		this.action = action;
	}

	public String getName() { return name; }

	public void perform() {
		if (action != null) action.run();
	}
}
