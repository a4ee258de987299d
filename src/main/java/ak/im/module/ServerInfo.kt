package ak.im.module

/**
 * A row of the other-boxes list: a box (server) the user can join or has joined, with its status
 * ("done", "request", ...); infoType 1 is a box row, 2 the head row; index orders the rows.
 */
data class ServerInfo(
    var server_id: String,
    var description: String,
    var allow_self_add_friend: Boolean,
    var allow_other_add_friend: Boolean,
    var status: String,
    var infoType: Int,
    var index: Int
) {
    /** Which row layout the list uses for this entry. */
    var layoutType: Int = 0
}
