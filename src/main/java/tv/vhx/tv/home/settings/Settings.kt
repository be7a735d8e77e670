package tv.vhx.tv.home.settings

/**
 * An entry of the TV settings list, shown by its title.
 */
abstract class Settings(
    val title: String,
)
