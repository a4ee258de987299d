package app.event;

/**
 * A bot changed; action names what happened, name is the bot's name.
 */
public class BotEvent {
    public final String action;
    public final String name;

    public BotEvent(String action, String name) {
        this.action = action;
        this.name = name;
    }
}
