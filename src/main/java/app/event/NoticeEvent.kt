/*
 * Stateless marker type; distinct instances never compare equal.
 */
package app.event

class NoticeEvent
