package event;

/**
 * The feedback master changed.
 */
public class ChangeFeedbackMasterEvent {
}
