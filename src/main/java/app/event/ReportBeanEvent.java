package app.event;

/**
 * The report counts changed.
 */
public class ReportBeanEvent {
}
