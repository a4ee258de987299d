package ak.im.module

/** A complaint in the complaint history list; update marks it unread until read. */
data class NewComplaintBean(
    val phone: String,
    val timestamp: Long,
    val id: String,
    val imageUrl: String,
    val complaintType: String,
    val content: String,
    val time: String,
    val handledContent: String,
    var status: Int,
    var update: Boolean,
    val key: String,
    val username: String?,
    val akeyId: String?
) {
    /** Whether the row is picked for a bulk action (not part of equality). */
    var isChoose: Boolean = false
}
