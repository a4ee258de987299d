package ak.im.module

/** The user's privacy settings as stored in my_private_info (receipts, search, counts, DLP level). */
class PrivacyConfig {
    var destroyReceipts = false
    var recvAndReadReceipts = false
    var showReceipts = false
    var messageNoticeVoice = false
    var searchAsimIds = false
    var searchPhoneNums = false
    var publicSwitch = false
    var touchId = false
    var noShotCount = 0L
    var remoteDestroyCount = 0L
    var unstableCount = 0L
    var sipCount = 0L
    var idNO: String? = null
    var userDLPLevel: String? = null
}
