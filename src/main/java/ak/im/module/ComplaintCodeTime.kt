package ak.im.module

/** When a complaint-cancel code was requested (time in ms), for which IQ, and the request id. */
data class ComplaintCodeTime(var time: Long, var req: String, var iq: String)
