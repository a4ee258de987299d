/*
 * Holds a workflow definition as Gson reads it. The fields map goes through FieldsAdapter, which
 * picks a subclass of BaseField for each entry by its type key. It builds that instance first and
 * then has Gson fill it from the entry's JSON. The LinkedHashMap keeps the order of the JSON keys,
 * so the form is shown in the order the answer lists its fields.
 */
package ak.im.module;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/** A workflow definition: its form fields by id, in form order, and how it is approved. */
public class BaseWorkflow {
	private String id;
	private String name;
	private String iconUrl;
	/**
	 * Gson sends this field to FieldsAdapter instead of its default map reading, which would build
	 * plain BaseField objects.
	 */
	@JsonAdapter(FieldsAdapter.class)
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

	/**
	 * Reads each field as the class of its type (BaseField.TYPE_*; BaseField for another type),
	 * made by its constructor so that what the answer leaves out keeps the class's default.
	 */
	static class FieldsAdapter implements JsonDeserializer<LinkedHashMap<String, BaseField>> {
		@Override
		public LinkedHashMap<String, BaseField> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			// A new LinkedHashMap keeps the fields in the order the JSON object lists them.
			LinkedHashMap<String, BaseField> fields = new LinkedHashMap<>();
			// Every value must be a JSON object; getAsJsonObject throws on anything else, and the
			// whole workflow fails to read.
			for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
				JsonObject o = e.getValue().getAsJsonObject();
				// The id falls back to the map key when the entry has no id of its own. The key is
				// also what the result map uses.
				String id = o.has(BaseField.ID_KEY) ? o.get(BaseField.ID_KEY).getAsString() : e.getKey();
				String name = o.has(BaseField.NAME_KEY) ? o.get(BaseField.NAME_KEY).getAsString() : null;
				// A missing type becomes "", which matches no case and so gives a plain BaseField.
				String kind = o.has(BaseField.TYPE_KEY) ? o.get(BaseField.TYPE_KEY).getAsString() : "";
				BaseField field;
				switch (kind) {
					case BaseField.TYPE_INPUT: field = new InputField(id, name, kind); break;
					case BaseField.TYPE_TEXT_AREA: field = new TextAreaField(id, name, kind); break;
					case BaseField.TYPE_SELECT: field = new SelectField(id, name, kind); break;
					case BaseField.TYPE_DATE_TIME: field = new DateTimeField(id, name, kind); break;
					case BaseField.TYPE_DEP: field = new DepartmentField(id, name, kind); break;
					case BaseField.TYPE_USER: field = new UserField(id, name, kind); break;
					case BaseField.TYPE_ATTACH: field = new AttachField(id, name, kind); break;
					default: field = new BaseField(id, name, kind);
				}
				// The InstanceCreator hands Gson the instance built above, so Gson fills that
				// object and does not make a new one. A new Gson is built for each field because
				// each creator returns its own instance.
				fields.put(e.getKey(), new GsonBuilder().registerTypeAdapter(field.getClass(), (InstanceCreator<BaseField>) t -> field)
						.create().fromJson(o, field.getClass()));
			}
			return fields;
		}
	}
}
