package app.view;

import org.jetbrains.annotations.NotNull;

/**
 * Receives a finished voice recording to send.
 */
public interface ChatStateListener {
    void sendAudioMessage(@NotNull String rafPath, int voice_length);
}
