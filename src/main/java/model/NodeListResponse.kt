package model

import ak.im.module.AKCDiscoverNode

/** The discovery nodes as the node list service returns them; code 200 is success. */
class NodeListResponse {
    var code: Int = 0
    var message: String? = null
    var data: List<AKCDiscoverNode> = ArrayList()
}
