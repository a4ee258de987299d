package ak.im.module

/**
 * One row of a complaint's details: type 0 is the header with the handling status, then one row
 * per submitted complaint (index from 1) with its images.
 */
data class ComplaintBean(
    val type: Int,
    val userName: String?,
    val action: String,
    val time: String,
    val description: String,
    val imgList: ArrayList<String>,
    val reason: String,
    val result: String,
    val status: String,
    val isUser: Boolean
)
