/*
 * Wraps one FragmentManager: startFrame adds a fragment to a container and records that add on the
 * back stack under its tag; stopFrame removes one and pops the stack.
 */
package ak.im.ui.activity.lock;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows a fragment over a lock screen (in its front layer) and takes it away again.
 */
public class FrameNavigator {
    private final FragmentManager fragmentManager;

    public FrameNavigator(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The factory builds the fragment from its class name alone, so args reach it only through
     * setArguments.
     */
    public void startFrame(int containerId, Class<? extends Fragment> fragmentClass, String tag, Bundle args) {
        Fragment fragment = fragmentManager.getFragmentFactory()
                .instantiate(fragmentClass.getClassLoader(), fragmentClass.getName());
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(containerId, fragment, tag).addToBackStack(tag).commit();
    }

    public void stopFrame(Fragment fragment) {
        fragmentManager.beginTransaction().remove(fragment).commit();
        fragmentManager.popBackStack();
    }
}
