package app.contract;

/**
 * Checks an ID number: 0 when valid, 1 for a missing or too short one, 2 for a malformed one.
 */
public interface IdNumberChecker {
    short checkIDNO();
}
