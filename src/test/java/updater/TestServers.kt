package updater

import com.sun.net.httpserver.HttpServer
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bson.Document
import updater.data.FileState
import updater.data.Version
import updater.utils.database.DatabaseManager

/**
 * The servers the program talks to, on the addresses the pom gives it: MongoDB on 127.0.0.1:27017,
 * and on 127.0.0.1:18081 the online storage (what [storage] holds) and the log receiver ([posts]).
 */
object TestServers {
    val one = "version one".toByteArray()
    val two = "version two".toByteArray()
    val storage = ConcurrentHashMap<String, ByteArray>()
    val requested = CopyOnWriteArrayList<String>()
    val posts = CopyOnWriteArrayList<Pair<String, String>>()
    val clientJar = File("${Updater.path}\\${Updater.terminalFileName}")
    val logFile = File("${Updater.path}\\wtlog.txt")

    init {
        MongoServer(MemoryBackend().apply { enableOplog() }).bind("127.0.0.1", 27017)
        HttpServer.create(InetSocketAddress("127.0.0.1", 18081), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                requested += path
                if (exchange.requestMethod == "POST") posts += path to exchange.requestBody.readBytes().decodeToString()
                val body = storage[path]
                if (path.endsWith(".json")) exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }

    /** Empties the database, the storage and the working folder's files, and resets the retry state. */
    fun reset() {
        DatabaseManager().mongoDatabase.drop()
        storage.clear()
        requested.clear()
        posts.clear()
        clientJar.delete()
        logFile.delete()
        Updater.failerCount = 0
        Updater.checkDelay = 86400000L
    }

    /** Puts the jars on the storage, and version.json naming each with the md5 that [md5] gives. */
    fun publish(vararg jars: Pair<String, ByteArray>, md5: (ByteArray) -> String = ::md5) {
        val versions = jars.joinToString(",") { (version, bytes) ->
            storage["/client-$version.jar"] = bytes
            "{\"version\":\"$version\",\"md5\":\"${md5(bytes)}\"}"
        }
        storage["/version.json"] = "{\"versions\":[$versions]}".toByteArray()
    }

    fun store(version: String, bytes: ByteArray, state: FileState) {
        DatabaseManager().upload(Version(version, md5(bytes)), ByteArrayInputStream(bytes), state)
    }

    /** The state of each stored file, by version. */
    fun storedStates(): Map<String, String> =
        DatabaseManager().mongoDatabase.getCollection(DatabaseManager.fileMetadataCollection).find()
            .map { it.get("metadata", Document::class.java) }
            .associate { it.getString("version") to it.getString("state") }

    fun md5(bytes: ByteArray): String =
        String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)))

    /** Runs a worker, as Updater does, while [meanwhile] runs, then cancels it. */
    fun runWorker(worker: suspend () -> Unit, meanwhile: suspend () -> Unit) = runBlocking {
        val job = launch(Dispatchers.IO) { worker() }
        try {
            withTimeout(60_000) { meanwhile() }
        } finally {
            job.cancelAndJoin()
        }
    }

    suspend fun until(done: () -> Boolean) {
        while (!done()) delay(100)
    }
}
