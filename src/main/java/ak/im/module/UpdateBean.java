/*
 * Holds the server's answer about a newer app build as a plain bean, with a getter and setter per
 * field and no logic of its own. Nothing here checks upgrade against its three values or compares
 * the version strings.
 */
package ak.im.module;

/** An available app update: upgrade 0 means none, 1 optional, 2 forced; targetVersion to install. */
public class UpdateBean {
	/**
	 * A value other than 0, 1 or 2 is stored as given; the bean never maps or rejects it.
	 */
	private int upgrade;
	private String targetVersion;
	private String lastVersion;
	private String url;
	private String description;
	private long upgradeStrategyId;

	public int getUpgrade() { return upgrade; }
	public void setUpgrade(int upgrade) { this.upgrade = upgrade; }
	public String getTargetVersion() { return targetVersion; }
	public void setTargetVersion(String targetVersion) { this.targetVersion = targetVersion; }
	public String getLastVersion() { return lastVersion; }
	public void setLastVersion(String lastVersion) { this.lastVersion = lastVersion; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public long getUpgradeStrategyId() { return upgradeStrategyId; }
	public void setUpgradeStrategyId(long upgradeStrategyId) { this.upgradeStrategyId = upgradeStrategyId; }
}
