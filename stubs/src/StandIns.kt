// Stand-ins for the servers the updater talks to, so that it can be tried on a machine without them:
// - MongoDB: mongo-java-server with its memory backend and oplog (GridFS and change streams work),
//   on 127.0.0.1:27017, where DatabaseManager connects. Nothing is kept once it stops.
// - the monitoring server (logs.url): prints each request's method, path and body and answers 200,
//   on 127.0.0.1 at the port given as the first argument, else 8090.
// Each line read from standard input as `DATABASE COLLECTION {json}` is inserted as a document.
// Start: mvn -q -f stubs/pom.xml compile exec:java [-Dexec.args=PORT]

import com.mongodb.client.MongoClients
import com.sun.net.httpserver.HttpServer
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import java.net.InetSocketAddress
import org.bson.Document

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8090
    MongoServer(MemoryBackend().apply { enableOplog() }).bind("127.0.0.1", 27017)
    println("MongoDB stand-in on 127.0.0.1:27017")
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            println("${exchange.requestMethod} ${exchange.requestURI.path}\n$body")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    println("monitoring server stand-in on http://127.0.0.1:$port")
    MongoClients.create("mongodb://127.0.0.1:27017").use { client ->
        generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
            val (database, collection, json) = line.trim().split(Regex("\\s+"), 3)
            client.getDatabase(database).getCollection(collection).insertOne(Document.parse(json))
            println("inserted into $database.$collection: $json")
        }
    }
    Thread.currentThread().join()
}
