package ak.im.module;

/** One department a user belongs to, with the user's duty there (stored as JSON in new_group). */
public class OrgDepBean {
	private long id;
	private String duty;

	public OrgDepBean() {
	}

	public OrgDepBean(long id, String duty) {
		this.id = id;
		this.duty = duty;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getDuty() { return duty; }
	public void setDuty(String duty) { this.duty = duty; }
}
