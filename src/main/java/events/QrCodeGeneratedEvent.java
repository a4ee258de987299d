package events;

/**
 * The QR code was generated.
 */
public class QrCodeGeneratedEvent {
}
