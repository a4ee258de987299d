package im.utils;

/** MediaTypeUtils under the name some screens use. */
public class FileTypeUtils extends MediaTypeUtils {
}
