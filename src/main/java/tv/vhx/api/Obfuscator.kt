// Stand-in: the original decodes strings the app hides in its code. This one decodes nothing and
// answers null, so no hidden string (such as the server-switch password) is ever matched.
package tv.vhx.api

/**
 * Always answers null, whatever it is given, so no caller ever gets a decoded string.
 */
object Obfuscator {

    @Suppress("UNUSED_PARAMETER")
    fun strDecrypt(encrypted: String): String? = null
}
