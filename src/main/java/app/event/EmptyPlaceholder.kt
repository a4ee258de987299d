package app.event

/**
 * Empty class with no fields; its type alone distinguishes it from others.
 */
class EmptyPlaceholder
