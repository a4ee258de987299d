package app.event

/**
 * Open class holding one URL String, unchecked, which subclasses may extend.
 */
open class UrlHolder(val url: String)
