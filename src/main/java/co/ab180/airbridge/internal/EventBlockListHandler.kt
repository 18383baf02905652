/*
 * Fetches the event block list on a single named coroutine worker whenever a lifecycle callback
 * calls for it, and retries failed fetches with network backoff. The retry count is saved through
 * the tag-scoped service after each failure. A later start() therefore resumes retrying with the
 * backoff it had reached, and a success resets the count to zero. stop() cancels the worker's work
 * and close() deallocates the worker.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.core.common.coroutine.SingleCoroutineWorker
import co.ab180.airbridge.core.common.di.DebrisComponent
import co.ab180.airbridge.core.common.di.named
import co.ab180.airbridge.core.common.extension.instanceToHex
import co.ab180.airbridge.core.common.log.AbTimber
import co.ab180.airbridge.core.common.network.NetworkRetryPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class EventBlockListHandler(
    private val tag: String,
    private val worker: SingleCoroutineWorker =
        SingleCoroutineWorker("event-block-list-runner")
) : LifecycleHandler {

    /**
     * Resolved by tag-qualified name on first access of value, so injection happens lazily inside
     * worker or callback code.
     */
    private val service: Lazy<EventBlockListService> =
        DebrisComponent.inject(EventBlockListService::class.java, named(tag))

    private fun fetchEventBlockList() {
        worker.launch {
            val policy = NetworkRetryPolicy()
            // Restore the backoff state from the persisted retry count
            repeat(service.value.retryCount().toInt()) {
                policy.failed()
            }
            // Keep retrying with backoff until the fetch succeeds or the scope is cancelled
            while (isActive) {
                try {
                    service.value.fetchBlockList()
                    // Zeroing the count marks the list as fetched, so a later start() skips the
                    // resume path.
                    service.value.updateRetryCount(0)
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    scheduleRetry(policy, e)
                }
            }
        }
    }

    private suspend fun scheduleRetry(policy: NetworkRetryPolicy, cause: Throwable) {
        // Saved before waiting, so if the process dies mid-delay, the next run replays this many
        // failed() calls; with three failures the count is 3.
        val count = policy.failed()
        service.value.updateRetryCount(count.toLong())
        val wait = policy.delayInMillis
        AbTimber.getTree(tag).i(cause, "Fetching event block list, retry in ${wait}ms (count=${count})")
        delay(wait)
    }

    override fun stop() {
        AbTimber.getTree(tag).v("EventBlockListHandler(${instanceToHex()})#stop")
        worker.cancel()
    }

    override fun start() {
        AbTimber.getTree(tag).v("EventBlockListHandler(${instanceToHex()})#start")
        // Resumes only if a previous run ended with saved failures.
        if (service.value.retryCount() > 0) {
            AbTimber.getTree(tag).d("Fetching event block list: reason={retry resume}")
            fetchEventBlockList()
        }
    }

    override fun close() {
        worker.dealloc()
    }

    override fun onNewSession() {
        if (service.value.needsFetch() || service.value.isOutdated()) {
            AbTimber.getTree(tag).d("Fetching event block list: reason={new session}")
            fetchEventBlockList()
        }
    }

    override fun onHeaderOutdated() {
        AbTimber.getTree(tag).d("Fetching event block list: reason={response header outdated}")
        fetchEventBlockList()
    }
}
