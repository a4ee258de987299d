package app.event

/**
 * Requires a url String; the second String may be omitted and then defaults empty.
 */
class UrlWithPair(val url: String, val with: String = "")
