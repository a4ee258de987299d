/*
 * Int extensions sort numeric server result codes into groups and read or change bit flags, and
 * the flag-name helpers render set bits as names joined by "|". String extensions tell IDs from
 * dotted host names and reduce hosts to server IDs.
 */
package ak.im.module

/**
 * Example: 5 has bits 1 and 4 set, giving
 * "AKCDiscoverInstanceStatus_None|AKCDiscoverInstanceStatus_AccessNoChanged"; 0 gives an empty
 * string.
 */
fun Int.DiscoverInstanceStatusF(): String {
    val flagNames = emptyList<String>().toMutableList()
    if (hasFlag(1)) flagNames.add("AKCDiscoverInstanceStatus_None")
    if (hasFlag(2)) flagNames.add("AKCDiscoverInstanceStatus_Changed")
    if (hasFlag(4)) flagNames.add("AKCDiscoverInstanceStatus_AccessNoChanged")
    return flagNames.joinToString("|")
}
fun Int.ServerGetPolicyF(): String {
    val flagNames = emptyList<String>().toMutableList()
    if (hasFlag(1)) flagNames.add("AKCServerGetPolicy_DiscoverInit")
    if (hasFlag(2)) flagNames.add("AKCServerGetPolicy_DiscoverUseCache")
    if (hasFlag(4)) flagNames.add("AKCServerGetPolicy_DiscoverRefresh")
    if (hasFlag(8)) flagNames.add("AKCServerGetPolicy_DiscoverCheck")
    return flagNames.joinToString("|")
}

/**
 * A value counts as an ID only if it has no dot, so any host name returns false.
 */
fun String.isID(): Boolean {
    return !this.contains(".")
}

/**
 * True for codes that ServerInvalid, ServerErr or ServerOffline accept, plus two further fixed
 * codes.
 */
fun Int.needStopParse():Boolean{
    return ServerInvalid() || ServerErr() || ServerOffline() || this == 600001 || this == 600003
}

fun String.toServerID():String{
    // Hosts under the known enterprise domains are reduced to their first label;
    // the service host maps to a fixed server ID.
    var ret = this
    // Strings without a dot are already IDs and come back unchanged.
    if(ret.contains(".")){
        when{
            // Matching ignores case; "abc.app.gamma.example" becomes "abc".
            ret.contains(".enterprise.alpha.example",true) ||
            ret.contains(".pro.beta.example",true) ||
            ret.contains(".enterprise.beta.example",true) ||
            ret.contains(".app.gamma.example",true) ||
            ret.contains(".app.delta.example",true) ||
            ret.contains(".app.epsilon.example",true) ||
            ret.contains(".chat.epsilon.example",true) ||
            ret.contains(".chat.zeta.example",true) ||
            ret.contains(".app.eta.example",true)-> ret = ret.split(".").first()
            // Only tried when no domain above matched, since when takes the first true branch.
            ret.equals("service.alpha.example",true) -> ret = "akeyme"
        }
    }
    return ret
}

fun Int.ServerErr():Boolean{
    return this == 65400 ||
            this == 65537 ||
            this == 65538 ||
            this == 65544 ||
            this == 65545 ||
            this == 100004 ||
            this == 65546 ||
            this == 65547
}

/**
 * Same codes as ServerErr minus 65546 and 65547.
 */
fun Int.ServerErrNeedHandleAfterLogin():Boolean{
    return this == 65400 ||
            this == 65537 ||
            this == 65538 ||
            this == 65544 ||
            this == 65545 ||
            this == 100004
}

fun Int.ServerInvalid():Boolean{
    return this == 65539 || this == 65540
            ||this == 65541 || this == 65542
            || this == 65543
}

fun Int.ServerOffline():Boolean{
    return this == 600000
}

fun Int.TLSErrors(): Boolean{
    return this == 200005 ||
                    this == 200006 ||
                    this == 300005 ||
                    this == 300006 ||
                    this == 400005 ||
                    this == 400006
}

fun Int.addFlag(flag: Int): Int {
    return this or flag
}

/**
 * Every bit of flag must be set: 6.hasFlag(2) is true, 6.hasFlag(3) is false, and hasFlag(0) is
 * always true.
 */
fun Int.hasFlag(flag: Int): Boolean {
    return (this and flag) == flag
}

/**
 * Clears only the bits of flag: 7.removeFlag(2) gives 5.
 */
fun Int.removeFlag(flag: Int): Int {
    return this and flag.inv()
}
