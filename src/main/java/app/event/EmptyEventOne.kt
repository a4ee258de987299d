package app.event

/**
 * Stateless class; every instance is distinct, so only its type carries information.
 */
class EmptyEventOne
