package tv.vhx.extension

/**
 * The back stack name of a screen: its class name. A companion object answers for its class, so
 * `SomeGateFragment.stackTag` names the entries of `SomeGateFragment` instances.
 */
val Any.stackTag: String
    get() {
        val type = javaClass
        val owner = type.enclosingClass
        // A companion is the nested class its owner holds in a field of the same simple name and
        // type.
        val isCompanion = owner != null && owner.declaredFields.any { it.name == type.simpleName && it.type == type }
        return if (isCompanion) owner!!.name else type.name
    }

@JvmName("stackTagOf")
fun Any.getStackTag(): String = stackTag
