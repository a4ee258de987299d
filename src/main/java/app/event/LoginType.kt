/*
 * Holds a mutable login type string, with static checks for which type strings count as automatic
 * or known logins.
 */
package app.event

class LoginType(var loginType: String) {

    companion object {
        @JvmStatic
        fun isAutoLogin(type: String): Boolean {
            return type == "auto_login_after_sign_up" || type == "normal_auto_login"
        }

        @JvmStatic
        fun isBelongLoginType(type: String): Boolean {
            // Accepts exactly four strings, so both types that isAutoLogin accepts also pass here.
            return type == "auto_login_after_sign_up"
                    || type == "AnyOffice"
                    || type == "manual_login"
                    || type == "normal_auto_login"
        }
    }
}
