package app.event;

/**
 * The local data was loaded after login.
 */
public class LocalDataLoadedEvent {
}
