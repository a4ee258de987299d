/*
 * Keeps an in-memory map from a uID to an Int forward tip in one lazily created instance. Callers
 * reach it only through the static getter and setter, and both of them refuse an empty key by
 * logging an error.
 */
package ak.im.sdk.manager

import im.utils.Log

/**
 * desc: get/set global value manager
 */
class GlobalValueProvider private constructor() {

    //存储转发数据
    private val forwardTips: MutableMap<String, Int> = mutableMapOf()

    companion object {

        val instance: GlobalValueProvider by lazy {
            GlobalValueProviderHolder.INSTANCE
        }


        @JvmStatic
        fun getForwardTip(uID: String): Int? {
            // An empty uID returns -1 rather than null, so a caller can tell an empty key apart
            // from a key with no entry.
            return when (uID.isNotEmpty()) {
                true -> {
                    instance.forwardTips[uID]
                }
                else -> {
                    Log.e("GlobalValueProvider", "uID is empty or null ")
                    -1
                }
            }
        }

        @JvmStatic
        fun setForwardTip(uID: String, value: Int) {
            when (uID.isNotEmpty()) {
                true -> {
                    instance.forwardTips[uID] = value
                }
                else -> {
                    Log.e("GlobalValueProvider", "uID is empty or null ")
                }
            }
        }
    }

    private object GlobalValueProviderHolder {
        val INSTANCE: GlobalValueProvider = GlobalValueProvider()
    }
}
