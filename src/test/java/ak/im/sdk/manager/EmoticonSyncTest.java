package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ak.im.module.Emoticon;
import app.event.FlagEvent;
import im.utils.FileUtil;
import im.utils.MediaTypeUtils;

/** An emoticon alice saved, fetched as another device of hers fetches it after the sync. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonSyncTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aSyncedEmoticonIsStoredAsThePictureItWas() throws Exception {
        signIn("alice", "alice123");
        await("the sign-in", () -> XMPPConnectionManager.getInstance().isEffective()
                && UserManager.getInstance().contactersContainsKey("bob"));
        EmoticonManager emoticons = EmoticonManager.Companion.getInstance();
        Set<String> earlier = new HashSet<>(emoticons.getCurrentEmoticon().keySet());
        emoticons.upLoadToServer(StandIn.picture("emo", 64).getPath());
        await("the emoticon synced", () -> !earlier.containsAll(emoticons.getCurrentEmoticon().keySet()));
        Emoticon e = emoticons.getCurrentEmoticon().values().stream().filter(x -> !earlier.contains(x.id)).findFirst().get();
        File saved = new File(FileUtil.getEmoticonPath() + MediaTypeUtils.decreaseFileNameLength(e.url));
        byte[] picture = Files.readAllBytes(saved.toPath());
        // the other device has no copy: the app's download fetches the uploaded (encrypted) one
        saved.delete();
        // over the stand-in's plain HTTP port: this JVM's trust store lacks its certificate
        e.localUrl = e.localUrl.replace("https://127.0.0.1:" + standIn.server.httpsPort(), "http://127.0.0.1:" + standIn.server.httpPort());
        emoticons.downLoadEmoticon(e);
        await("the emoticon fetched", () -> saved.isFile() && Arrays.equals(picture, read(saved)));
    }

    /** What the chat hears of an emoticon's upload. */
    public static final class UploadScreen {
        volatile Boolean told;

        @Subscribe
        public void onEvent(FlagEvent e) {
            told = e.getB();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real decoder, which gives no bitmap for such a file
    public void aFileThatIsNoPictureIsRefusedWithAFailure() throws Exception {
        // no sign-in: the file is refused before any upload, and the other tests of this (native) sandbox find no
        // account's groups left in it
        EmoticonManager emoticons = EmoticonManager.Companion.getInstance();
        Set<String> earlier = new HashSet<>(emoticons.getCurrentEmoticon().keySet());
        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "a shopping list, no picture".getBytes("UTF-8"));
        UploadScreen screen = new UploadScreen();
        EventBus.getDefault().register(screen);
        try {
            emoticons.upLoadToServer(notes.getPath());
            await("the failure told", () -> Boolean.FALSE.equals(screen.told));
        } finally {
            EventBus.getDefault().unregister(screen);
            notes.delete();
        }
        assertEquals(earlier, emoticons.getCurrentEmoticon().keySet());
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException ex) {
            return new byte[0];
        }
    }
}
