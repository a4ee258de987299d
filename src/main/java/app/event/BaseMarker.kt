/*
 * Open, stateless class that other classes may extend; instances compare by identity.
 */
package app.event

open class BaseMarker
