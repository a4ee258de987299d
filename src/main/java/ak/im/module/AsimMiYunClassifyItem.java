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
	public AsimMiYunClassifyItem setDirectoryId(long directoryId) { this.directoryId = directoryId; return this; }
	public long getParentId() { return parentId; }
	public AsimMiYunClassifyItem setParentId(long parentId) { this.parentId = parentId; return this; }
	public String getName() { return name; }
	public AsimMiYunClassifyItem setName(String name) { this.name = name; return this; }
	public long getCount() { return count; }
	public AsimMiYunClassifyItem setCount(long count) { this.count = count; return this; }
}
