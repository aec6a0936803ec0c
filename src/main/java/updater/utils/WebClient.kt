/*
 * Wraps one shared Ktor CIO client for the updater's HTTP calls: downloading a client jar by
 * version, pinging the web terminal, posting log text and reading the stored version list. URLs
 * are built from Updater's storage and terminal paths, and bodies are returned raw or decoded by
 * Jackson.
 */
package updater.utils

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.jackson.jackson
import updater.Updater
import updater.data.VersionRequest

class WebClient {
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            jackson()
        }
        install(HttpTimeout) {
            // 5 * 60 * 1000 ms is five minutes, the default for every call unless a request
            // overrides it.
            requestTimeoutMillis = 5 * 60 * 1000
        }
        // Non-2xx statuses don't throw here, so callers must check the status themselves.
        expectSuccess = false
    }

    suspend fun download(version: String): ByteArray {
        Updater.logger.warn { "File downloading started" }
        val url = "${Updater.storagePath}/client-${version}.jar"
        return client.get(url).body()
    }

    suspend fun webTerminalStateCheck(): HttpResponse {
        val url = "${Updater.terminalPath}/application/ping"

        return client.get(url){
            timeout {
                // Overrides the five-minute default so an unreachable terminal fails within three
                // seconds.
                requestTimeoutMillis = 3000
            }
        }
    }

    suspend fun postLogs(url: String, body: String): HttpResponse =
        client.post(url) {
            setBody(body)
        }

    suspend fun getExistingTerminalVersions(): VersionRequest? {
        val url = "${Updater.storagePath}/version.json"

        return client.get(url).body()
    }
}
