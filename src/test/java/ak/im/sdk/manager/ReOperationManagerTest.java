/*
 * Checks ReOperationManager's queue with plain runnables: three are queued, the middle one throws,
 * and the queue is started twice. The expected list proves that first and third ran exactly once
 * and in order. So the exception did not stop the rest, and the second start ran nothing again.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend request accepted while offline is queued and retried once the connection is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReOperationManagerTest {

    @Test
    public void queuedOperationsRunOnceInOrderAndAFailureDoesNotStopTheRest() {
        List<String> ran = new ArrayList<>();
        ReOperationManager manager = ReOperationManager.getIntance();
        manager.addToReOperationList(() -> ran.add("first"));
        manager.addToReOperationList(() -> {
            throw new IllegalStateException("still offline");
        });
        manager.addToReOperationList(() -> ran.add("third"));

        manager.startReOperationList();
        manager.startReOperationList();

        assertEquals(List.of("first", "third"), ran);
    }
}
