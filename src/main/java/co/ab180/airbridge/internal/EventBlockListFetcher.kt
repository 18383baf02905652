/*
 * Declares the contract for fetching an event block list and starting and stopping that fetching.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.model.EventBlockListRequest
import java.io.Closeable

interface EventBlockListFetcher : Closeable {
    suspend fun fetch(request: EventBlockListRequest): String
    fun start()
    fun stop()
}
