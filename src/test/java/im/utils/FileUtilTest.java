/*
 * Exercises FileUtil's size labels, MD5 check, move, file type, delete and download naming on real
 * files in a JUnit temporary folder that is removed after each test.
 */
package im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sizesAreFormattedByUnit() {
        assertEquals("0B", FileUtil.longSizeToStr(0));
        assertEquals("1023B", FileUtil.longSizeToStr(1023));
        assertEquals("1KB", FileUtil.longSizeToStr(1024));
        // 1536 / 1024 = 1.5 and 2359296 / 1048576 = 2.25; a whole result drops the fraction, so
        // 1024 reads 1KB.
        assertEquals("1.5KB", FileUtil.longSizeToStr(1536));
        assertEquals("2.25MB", FileUtil.longSizeToStr(2359296));
        assertEquals("1GB", AkeyChatUtils.getFormatFileSize(1024L * 1024 * 1024));
    }

    @Test
    public void downloadIsCheckedAgainstItsMd5() throws Exception {
        File f = tmp.newFile("apk");
        Files.write(f.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileUtil.checkFileValid(f.getPath(), "900150983CD24FB0D6963F7D28E17F72"));
        assertFalse(FileUtil.checkFileValid(f.getPath(), "d41d8cd98f00b204e9800998ecf8427e"));
        // The third call uses the first digest in lower case on a path that was never created, so
        // its false comes from the missing file.
        assertFalse(FileUtil.checkFileValid(new File(tmp.getRoot(), "missing").getPath(), "900150983cd24fb0d6963f7d28e17f72"));
    }

    @Test
    public void moveAndDeleteFolders() throws Exception {
        File src = tmp.newFile("a.txt");
        Files.write(src.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        String dest = new File(tmp.getRoot(), "d/e/a.txt").getPath();
        // The destination folders d and e do not exist yet, so a true result means moveFile
        // created them before moving.
        assertTrue(FileUtil.moveFile(src.getPath(), dest));
        assertFalse(src.exists());
        assertEquals("x", FileUtil.readFile(new File(dest)));
        // The extension comes back in lower case.
        assertEquals("txt", FileUtil.getFileType("A.TXT", false));
        // d still holds e and a.txt, so this deletes a folder that is not empty.
        assertTrue(FileUtil.deleteFile(new File(tmp.getRoot(), "d").getPath()));
        assertFalse(new File(tmp.getRoot(), "d").exists());
    }
    @Test
    public void downloadNamesDoNotOverwrite() throws Exception {
        String dir = tmp.getRoot().getPath();
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), FileUtil.getDownloadFileSaveName(dir, "a.txt"));
        tmp.newFile("a.txt");
        tmp.newFile("a(1).txt");
        // With a.txt and a(1).txt taken, the next free name is a(2).txt, returned as an absolute
        // path.
        assertEquals(new File(dir, "a(2).txt").getAbsolutePath(), FileUtil.getDownloadFileSaveName(dir, "a.txt"));
    }
}
