package tv.vhx.api.client

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one client per key, created on first use.
 */
open class ApiClientCache<K : Any, T : Any> {

    private val clients = ConcurrentHashMap<K, T>()

    /**
     * Clients are never removed. Under a race, create may run twice, but only one result is kept
     * and returned.
     */
    fun get(key: K, create: () -> T): T = clients.getOrPut(key, create)
}

class ApiClientCacheByLong<T : Any> : ApiClientCache<Long, T>()

class ApiClientCacheByString<T : Any> : ApiClientCache<String, T>()
