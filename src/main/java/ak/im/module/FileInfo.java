/*
 * Describes one file or directory for a file list by reading its metadata once, in the
 * constructor, from the given path. Name, pinyin, sort letter, type, timestamps, size text and
 * icon resource are all computed up front and exposed through getters, so later changes on disk
 * are not reflected. equals compares paths, names, pinyin, sizes, times, type and icon.
 */
package ak.im.module;

import im.utils.FileUtil;
import im.utils.PinYinUtil;
import im.utils.DateUtils;

import app.ids.AppContextHolder;
import app.StringRes;

import java.io.File;

@SuppressWarnings("unused")
public class FileInfo {


	private boolean isDir;
	private String name;
	private String nameFirstChar = null;
	private String namepy;
	private String absPath;
	private String parentabsPath;
	private String type;
	private long longTime;
	private long longSize;
	private String strTime;
	private String strSize;
	private int imageResID;

	private String sortLetters = null;

	public boolean isDir() {
		return isDir;
	}

	public String getName() {
		return name;
	}

	public String getNamepy() {
		return namepy;
	}

	public String getAbsPath() {
		return absPath;
	}

	public String getParentabsPath() {
		return parentabsPath;
	}

	public String getType() {
		return type;
	}

	public long getLongTime() {
		return longTime;
	}

	public long getLongSize() {
		return longSize;
	}

	public String getStrTime() {
		return strTime;
	}

	public String getStrSize() {
		return strSize;
	}

	public int getImageResID() {
		return imageResID;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public FileInfo(String filePath) {
		absPath = filePath;
		File file = new File(absPath);
		parentabsPath = file.getParent();
		name = file.getName();
		namepy = PinYinUtil.getPingYin(name);
		nameFirstChar = PinYinUtil.getPinYinHeadChar(name);
		// 自定义排序
		sortLetters = "#";
		if (null != namepy && !namepy.isEmpty() && !"".equals(namepy.trim())) {
			String tem = namepy.substring(0, 1).toUpperCase();
			if (tem.matches("[A-Z]")) {
				sortLetters = tem.toUpperCase();
			}
		}

		isDir = file.isDirectory();
		type = FileUtil.getFileType(name, isDir);
		longTime = file.lastModified();
		strTime = DateUtils.getDate(longTime,"yyyy-MM-dd HH:mm:ss");
		if (!isDir) {
			longSize = file.length();
			strSize = FileUtil.longSizeToStr(longSize);
		} else {
			longSize = 0;
			strSize = FileUtil.getDirs(absPath)
					+ AppContextHolder.get().getString(StringRes.file_count_ex);
		}
		// The icon follows the type computed above, so this step must run after type is set.
		imageResID = FileUtil.getImageResId(type);
	}

	@SuppressWarnings("SimplifiableIfStatement")
	public boolean equals(FileInfo other) {
		if (other == null)
			return false;
		// Getters on this object are dereferenced directly, so each of its string fields must be
		// non-null for the comparison to complete.
		return getAbsPath().equals(other.getAbsPath())
				&& getImageResID() == other.getImageResID()
				&& getLongSize() == other.getLongSize()
				&& getLongTime() == other.getLongTime()
				&& getName().equals(other.getName())
				&& getNameFirstChar().equals(other.getNameFirstChar())
				&& getNamepy().equals(other.getNamepy())
				&& getParentabsPath().equals(other.getParentabsPath())
				&& getSortLetters().equals(other.getSortLetters())
				&& getStrSize().equals(other.getStrSize())
				&& getStrTime().equals(other.getStrTime())
				&& getType().equals(other.getType());
	}

	public String getNameFirstChar() {
		return nameFirstChar;
	}

}
