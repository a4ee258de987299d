package ak.im.module;

import java.util.LinkedHashMap;

/** A workflow definition: its form fields by id, in form order, and how it is approved. */
public class BaseWorkflow {
	private String id;
	private String name;
	private String iconUrl;
	private LinkedHashMap<String, BaseField> fields = new LinkedHashMap<>();
	private boolean docApprovalAndSignature;
	private boolean is61Suo;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
	public LinkedHashMap<String, BaseField> getFields() { return fields; }
	public void setFields(LinkedHashMap<String, BaseField> fields) { this.fields = fields; }
	public boolean isDocApprovalAndSignature() { return docApprovalAndSignature; }
	public void setDocApprovalAndSignature(boolean value) { this.docApprovalAndSignature = value; }
	/** Whether approvers are picked through the level-61 organisation selector. */
	public boolean is61Suo() { return is61Suo; }
	public void set61Suo(boolean is61Suo) { this.is61Suo = is61Suo; }
}
