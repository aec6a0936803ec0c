/*
 * Checks that a change stream opened on the events collection of the database DatabaseManager
 * connects to delivers the n field of each inserted document to a KMongo listen callback, in
 * insert order.
 */
package updater

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bson.Document
import org.litote.kmongo.listen
import updater.TestServers.until
import updater.utils.database.DatabaseManager

class ChangeStreamTest {
    @Test
    fun `each change of a watched collection reaches the listener`() {
        TestServers.reset()
        val collection = DatabaseManager().mongoDatabase.getCollection("events")
        // A thread-safe list is used because the listener callback adds to it on another thread
        // while the test polls its size.
        val received = CopyOnWriteArrayList<Any?>()

        collection.watch().listen { received += it.fullDocument?.get("n") }
        (1..3).forEach { collection.insertOne(Document("n", it)) }

        // The 10 s bound makes a lost event fail the test instead of hanging it.
        runBlocking { withTimeout(10_000) { until { received.size == 3 } } }
        assertEquals(listOf<Any?>(1, 2, 3), received)
    }
}
