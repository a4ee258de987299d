/*
 * A mutable holder of one device image folder's path, display name, first image path and image
 * count, each set through its own setter with no checks or derived values.
 */
package ak.im.module;

/** A folder of images on the device, for the image picker. */
public class ImageFolder {
	private String dir;
	private String name;
	private String firstImagePath;
	private int count;

	public String getDir() { return dir; }
	public void setDir(String dir) { this.dir = dir; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFirstImagePath() { return firstImagePath; }
	public void setFirstImagePath(String firstImagePath) { this.firstImagePath = firstImagePath; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
}
