package ak.im.module;

/** A folder of the secure file store: messages filed under it and its place in the tree. */
public class AsimMiYunClassifyItem implements Comparable<AsimMiYunClassifyItem> {
	private long directoryId;
	private long parentId;
	private String name;
	private long count;

	/** Folders sort by id: the built-in ones (0 default, 1 collection) first, then by creation. */
	@Override
	public int compareTo(AsimMiYunClassifyItem other) {
		return Long.compare(directoryId, other.directoryId);
	}

	public long getDirectoryId() { return directoryId; }
	public void setDirectoryId(long directoryId) { this.directoryId = directoryId; }
	public long getParentId() { return parentId; }
	public void setParentId(long parentId) { this.parentId = parentId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getCount() { return count; }
	public void setCount(long count) { this.count = count; }
}
