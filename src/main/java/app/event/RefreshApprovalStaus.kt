/*
 * Data class holding one workFlowId string, compared by that id.
 */
package app.event

data class RefreshApprovalStaus(val workFlowId:String)
