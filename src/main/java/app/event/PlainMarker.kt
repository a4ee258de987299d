package app.event

/**
 * Memberless final class; only its type can be used to tell it apart.
 */
class PlainMarker
