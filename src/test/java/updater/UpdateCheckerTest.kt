/*
 * Drives UpdateChecker.check as a worker against the HTTP storage and in-memory MongoDB of
 * TestServers. Each test publishes version.json and jars, or stores GridFS files with a state. It
 * then polls until the stored states, the request log or Updater's retry fields change, and checks
 * what was downloaded, how states moved and how the retry delay was set. Updater.checkDelay and
 * failerCount are shared static fields, so reset() restores them before each test.
 */
package updater

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import updater.TestServers.clientJar
import updater.TestServers.one
import updater.TestServers.md5
import updater.TestServers.publish
import updater.TestServers.requested
import updater.TestServers.runWorker
import updater.TestServers.store
import updater.TestServers.storedStates
import updater.TestServers.two
import updater.TestServers.until
import updater.data.FileState
import updater.utils.database.DatabaseManager

class UpdateCheckerTest {
    @BeforeTest
    fun reset() = TestServers.reset()

    @Test
    fun `the highest version is downloaded and stored as WANT_TO_INSTALL when nothing was stored`() {
        // 1.10.0 must win over 1.9.0, so versions are compared part by part as numbers; as plain
        // strings "1.9.0" would sort higher.
        publish("1.9.0" to one, "1.10.0" to two)

        runWorker({ UpdateChecker().check() }) { until { storedStates().isNotEmpty() } }

        assertEquals(mapOf("1.10.0" to "WANT_TO_INSTALL"), storedStates())
        val file = DatabaseManager().getFileByStatus(FileState.WANT_TO_INSTALL).first()!!
        assertEquals("client-1.10.0.jar", file.filename)
        assertEquals(md5(two), file.metadata.md5)
        assertContentEquals(two, DatabaseManager().gather("1.10.0").readBytes())
    }

    @Test
    fun `a jar whose md5 does not match is not stored`() {
        // The md5 given for the jar does not match the md5 of two, so the download must be
        // rejected.
        publish("2.0.0" to two) { "0".repeat(32) }
        // A short delay makes the checker try again soon, and a second request for the jar shows
        // that the first attempt ended without storing anything.
        Updater.checkDelay = 10

        runWorker({ UpdateChecker().check() }) { until { requested.count { it == "/client-2.0.0.jar" } >= 2 } }

        assertEquals(emptyMap(), storedStates())
    }

    @Test
    fun `a later version is stored as NEW, earlier NEW files become BACKUP and the newest four backups stay`() {
        (8..12).forEach { store("1.$it", "backup $it".toByteArray(), FileState.BACKUP) }
        store("1.13", one, FileState.NEW)
        publish("2.0.0" to two)

        runWorker({ UpdateChecker().check() }) { until { "2.0.0" in storedStates() } }

        assertEquals(
            mapOf("1.10" to "BACKUP", "1.11" to "BACKUP", "1.12" to "BACKUP", "1.13" to "BACKUP", "2.0.0" to "NEW"),
            storedStates()
        )
        val chunks = DatabaseManager().mongoDatabase.getCollection("updaterVersions.chunks")
        // Each small file fits in one GridFS chunk, so five chunks mean the chunks of the removed
        // 1.8 and 1.9 files went too.
        assertEquals(5, chunks.countDocuments())
    }

    @Test
    fun `a version whose md5 is already stored under another name is not downloaded`() {
        store("1.9", two, FileState.BACKUP)
        publish("2.0.0" to two)
        Updater.checkDelay = 10

        // Going back to the default 86400000 after being set to 10 marks the end of a check.
        runWorker({ UpdateChecker().check() }) { until { Updater.checkDelay == 86400000L } }

        // A request for this jar would mean a download was attempted.
        assertFalse("/client-2.0.0.jar" in requested)
        assertEquals(mapOf("1.9" to "BACKUP"), storedStates())
    }

    @Test
    fun `unreachable storage is retried after 60 s four times, then after the default delay`() {
        // No version.json is published, so the storage answers 404. The first failure is expected
        // to set failerCount to 1 and checkDelay to 60000.
        runWorker({ UpdateChecker().check() }) { until { Updater.failerCount == 1 } }
        assertEquals(60000L, Updater.checkDelay)

        // With four failures already counted, the next failure leaves failerCount at 4 and falls
        // back to the default delay.
        Updater.failerCount = 4
        runWorker({ UpdateChecker().check() }) { until { Updater.checkDelay == 86400000L } }
        assertEquals(4, Updater.failerCount)
    }

    @Test
    fun `at start the ACTIVE version is written as client jar when none is in the folder`() {
        store("1.5.0", one, FileState.ACTIVE)

        // The length is checked too, because the file can exist before all its bytes are written.
        runWorker({ UpdateChecker().check() }) { until { clientJar.exists() && clientJar.length() == one.size.toLong() } }

        assertContentEquals(one, clientJar.readBytes())
    }
}
