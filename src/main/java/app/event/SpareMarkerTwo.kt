package app.event

/**
 * Another empty final class; distinct type, no fields, identity-only equality.
 */
class SpareMarkerTwo
