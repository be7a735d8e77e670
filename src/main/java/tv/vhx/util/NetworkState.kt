package tv.vhx.util

/**
 * The state of a list's network load: running, succeeded or failed.
 */
data class NetworkState(val status: Status) {

    /**
     * A state carries only its status, with no error detail.
     */
    enum class Status { RUNNING, SUCCESS, FAILED }
}
