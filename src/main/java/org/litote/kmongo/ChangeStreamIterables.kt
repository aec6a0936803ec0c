/*
 * Opens a change-stream cursor right away, then drains it once on a scheduled executor after the
 * given delay, passing each change document to the listener.
 */
package org.litote.kmongo

import com.mongodb.client.ChangeStreamIterable
import com.mongodb.client.model.changestream.ChangeStreamDocument
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

fun <T : Any> ChangeStreamIterable<T>.listen(
    executor: ScheduledExecutorService? = null,
    delay: Long = 500,
    unit: TimeUnit = TimeUnit.MILLISECONDS,
    listener: (ChangeStreamDocument<T>) -> Unit
) {
    val scheduler = executor ?: Executors.newSingleThreadScheduledExecutor()
    // The cursor is opened on the calling thread when listen is called; only the reading is
    // deferred to the scheduled task.
    iterator().let { cursor ->
        scheduler.schedule(Runnable {
            // use closes the cursor when the loop ends, also when the listener throws.
            cursor.use { c -> while (c.hasNext()) listener(c.next()) }
        }, delay, unit)
    }
    // An executor made here runs this one task and then lets its thread end.
    if (executor == null) scheduler.shutdown()
}
