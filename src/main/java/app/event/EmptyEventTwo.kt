package app.event

/**
 * Stateless and a separate type from EmptyEventOne despite the identical shape.
 */
class EmptyEventTwo
