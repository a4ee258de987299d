package action;

import ak.im.module.ChatMessage;

/**
 * Told of the screenshot notice that ScreenshotAction built, to store and show it.
 */
public interface ScreenshotHandler {
    void onMessageSaved(ChatMessage message);
}
