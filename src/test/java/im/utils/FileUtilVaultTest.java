/*
 * Runs a vault round trip. A plain file is encrypted into the vault folder, the stored bytes are
 * checked for their size and for the absence of the plain text, and copyVaultFileToTemp reads the
 * file back as plain bytes. The upload test starts a local JDK HttpServer that accepts only a PUT
 * to one key, so one upload succeeds and the other is refused with 403.
 */
package im.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ak.application.AKApplication;
import ak.im.module.UploadFileResult;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.Observable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilVaultTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file downloaded into the vault is stored encrypted and read back plain through a temp copy. */
    @Test
    public void vaultFilesAreEncryptedAndReadBack() throws Exception {
        // The vault calls below run with the Robolectric application as the app's static context.
        AKApplication.appContext = RuntimeEnvironment.getApplication();
        byte[] plain = "a picture of the private album".getBytes(StandardCharsets.UTF_8);
        File src = tmp.newFile("a.jpg");
        Files.write(src.toPath(), plain);
        String vaultFile = FileUtil.getVaultPath() + "album/a.jpg";
        assertTrue(FileUtil.isVaultPath(vaultFile));
        assertFalse(FileUtil.isVaultPath(src.getPath()));
        // The album folder under the vault is created first, and encryptFile then writes the vault
        // file into it.
        assertTrue(FileUtil.createVaultDirByFilePath(vaultFile));
        assertTrue(FileUtil.encryptFile(src.getPath(), vaultFile, null));
        byte[] stored = Files.readAllBytes(new File(vaultFile).toPath());
        // The 30-byte text is stored as 46 bytes, 16 more than its plain length.
        assertEquals(plain.length + 16, stored.length);
        // ISO-8859-1 maps each byte to one character, so any run of the plain bytes would appear
        // as this substring.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("private album"));
        File back = FileUtil.copyVaultFileToTemp(vaultFile);
        assertArrayEquals(plain, Files.readAllBytes(back.toPath()));
        // A missing vault file gives back a File that does not exist rather than null.
        assertFalse(FileUtil.copyVaultFileToTemp(FileUtil.getVaultPath() + "missing.jpg").exists());
    }

    /** An upload PUTs the file's bytes to the signed address; a refused one fails the stream. */
    @Test
    public void uploadPutsTheFile() throws Exception {
        AtomicReference<byte[]> received = new AtomicReference<>();
        // Port 0 asks for any free port; the port actually used is read back from getAddress
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", ex -> {
            boolean ok = "PUT".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/files/k1");
            if (ok) received.set(ex.getRequestBody().readAllBytes());
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(ok ? 200 : 403, -1);
            ex.close();
        });
        server.start();
        try {
            File f = tmp.newFile("up.bin");
            Files.write(f.toPath(), new byte[]{1, 2, 3});
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
            // wrap turns the returned source into an Observable, so blockingFirst can wait for the
            // single result.
            UploadFileResult r = Observable.wrap(FileUtil.uploadFileToAliyunfs(base + "k1", "k1", f, null)).blockingFirst();
            assertArrayEquals(new byte[]{1, 2, 3}, received.get());
            assertEquals("k1", r.getmName());
            assertEquals(3, r.getmSize());
            // materialize turns the 403 error into an ordinary notification, so blockingFirst
            // returns it instead of throwing.
            assertTrue(Observable.wrap(FileUtil.uploadFileToAliyunfs(base + "k2", "k2", f, null))
                    .materialize().blockingFirst().isOnError());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
