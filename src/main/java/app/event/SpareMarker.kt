package app.event

/**
 * Memberless final class whose instances carry no state beyond their type.
 */
class SpareMarker
