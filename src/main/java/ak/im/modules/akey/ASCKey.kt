package ak.im.modules.akey

import ak.im.sdk.manager.UserManager
import io.reactivex.Observable

/**
 * The safety card key: a card whose id is bound to the account (binding id "akey.sc_<card id>").
 * Stand-in for the card reader: this device has none, so reading a card fails with an error
 * and the binding state comes from the account alone.
 */
class ASCKey private constructor() {

    /** The inserted card's id, after the reader's settling delay. */
    fun getSafetyCardDelay(): Observable<String> =
        Observable.error(IllegalStateException("no safety card reader"))

    /** Whether the inserted card is the bound one. */
    fun checkSafetyCard(): Observable<Boolean> =
        getSafetyCardDelay().map { id -> UserManager.getInstance().userMe.bindingID == BINDING_PREFIX + id }

    companion object {
        const val BINDING_PREFIX = "akey.sc_"

        @JvmStatic
        fun newInstance(): ASCKey = ASCKey()

        @JvmStatic
        fun isBindingASCKey(): Boolean =
            UserManager.getInstance().userMe?.bindingID?.startsWith(BINDING_PREFIX) == true
    }
}
