/*
 * Carries the call parties to remove, plus an id that may be omitted.
 */
package app.event

import org.pjsip.pjsua2.app.CallParty

class CallPartiesRemoval(val needRemove: List<CallParty>, val id:String = "")
