package ak.im.module;

import java.io.File;

/** A file or sub-folder listed while previewing a received folder. */
public class FolderPreviewItem {
	private final String filePath;

	public FolderPreviewItem(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() { return filePath; }
	public String getName() { return new File(filePath).getName(); }
	public boolean isFolder() { return new File(filePath).isDirectory(); }

	/** Chosen in the preview's select mode. */
	private boolean select;

	public boolean isSelect() { return select; }
	public void setSelect(boolean select) { this.select = select; }
}
