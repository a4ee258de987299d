package ak.im.module;

import java.util.ArrayList;

/** A titled group of workspace applications, laid out in defaultColumn columns. */
public class AKWorkspaceApplicationCategory {
	public int id;
	public String name;
	public int order;
	public int defaultColumn;
	public ArrayList<AKExternalApp> apps = new ArrayList<>();

	public AKWorkspaceApplicationCategory(int id, String name, int order) {
		this.id = id;
		this.name = name;
		this.order = order;
	}
}
