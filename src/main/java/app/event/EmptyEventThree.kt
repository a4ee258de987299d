package app.event

/**
 * Stateless class with no members; two instances are never equal to each other.
 */
class EmptyEventThree
