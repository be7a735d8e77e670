/*
 * Non-singleton Option built from any title and optional preference.
 */
package tv.vhx.tv.home.settings

class QaOption(
    title: String,
    preference: Preference<*>? = null,
) : Option(
    title,
    preference = preference,
)
