package tv.vhx.extension

fun getValueOrEmpty(value: String?): String = value ?: ""
