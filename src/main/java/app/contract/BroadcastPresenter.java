package app.contract;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import io.reactivex.Observable;
import java.util.ArrayList;

/**
 * Sends one message of each kind (text, audio, image, video, file, card) to every receiver of a broadcast.
 */
public interface BroadcastPresenter {
    void broadcastAudio(String audioPath, int duration);

    void broadcastCard(String cardId, String cardType);

    void broadcastFile(String filePath);

    void broadcastImage(ArrayList<String> imageLists, String destroyType, int noShotLength, boolean emoticon);

    void broadcastText(String text);

    void broadcastVideo(ArrayList<String> videos, ArrayList<String> thumbnails, int recordType);

    ChatMessageBuilder decorChatMessageBuilder(ChatMessageBuilder builder);

    Observable<ChatMessageBuilder> broadcastMessages(ChatMessageBuilder cmb, MessageGenerator mg);

    String getCurrentBurnMode();

    void handleBurnSwitch(String burnInfo);

    void handleImage(ArrayList<String> imageLists, String text, boolean emoticon);

    void remindFirstMsgFinished(ChatMessage cm);

    /**
     * Makes the message of one receiver from the builder (MessageManager's generateOne...Message).
     */
    interface MessageGenerator {
        ChatMessage generateMessage(ChatMessageBuilder builder);
    }
}

