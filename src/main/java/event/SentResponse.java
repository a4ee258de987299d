package event;

/**
 * What a send answered: null for a plain result, a SendErrorResult for a refused one.
 */
public class SentResponse {
}
