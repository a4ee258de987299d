package ak.im.module;

/** An image picked for upload, with its local thumbnail. */
public class AKImageInfo {
	public String path;
	public String thumbnailPath;
}
