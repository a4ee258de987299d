package ak.im.module;

/**
 * An application shown on the workspace: a web page, a workflow form, a channel or a bot
 * (appType), or one of the app's own entries (localApp, drawn with iconRes).
 */
public class AKExternalApp {
	public String id;
	public int appType;
	public String name;
	public String iconUrl;
	public String appUrl;
	public String description;
	public String workflowlType;
	public int order;
	public boolean localApp;
	public int iconRes;

	public AKExternalApp(String id, int appType, String name, String iconUrl, String appUrl,
						 String description, String workflowlType, int order) {
		this.id = id;
		this.appType = appType;
		this.name = name;
		this.iconUrl = iconUrl;
		this.appUrl = appUrl;
		this.description = description;
		this.workflowlType = workflowlType;
		this.order = order;
	}

	public boolean isLocalApp() { return localApp; }
}
