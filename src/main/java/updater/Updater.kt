/*
 * Reads the updater's settings from JVM system properties, checks that the four required ones are
 * set, then runs three long-lived tasks concurrently. The tasks share one coroutine scope, so
 * start returns only after all of them finish. If a required setting is missing, the help text is
 * logged and the process exits before any task starts.
 */
package updater

import java.nio.file.Path
import java.nio.file.Paths

import kotlin.system.exitProcess

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import mu.KLogger
import mu.KotlinLogging

import pelmeRen.PelmeRen

import updater.listeners.VersionsDatabaseListener

class Updater {
	
	companion object {
		
		val logger: KLogger = KotlinLogging.logger { }
		val path: Path = Paths.get(System.getProperty("user.dir"))
		val storagePath: String? = System.getProperty("storage.url")
		val terminalPath: String? = System.getProperty("app.url")
		val mongoPath: String? = System.getProperty("mongo.uri")
		val terminalProfile: String? = System.getProperty("terminal.profile")
		val terminalLoggLevel: String? = System.getProperty("terminal.logger.level")
		/**
		 * A missing or non-numeric value, such as "abc", falls back to the default because
		 * toLongOrNull yields null.
		 */
		var checkDelay: Long = System.getProperty("repository.delay")?.toLongOrNull() ?: 86400000L
		val mongoDelay: Long = System.getProperty("mongo.delay")?.toLongOrNull() ?: 60000L
		val urlForLogs: String? = System.getProperty("logs.url")
		const val terminalFileName = "client.jar"
		var failerCount = 0
	}
	
	private val help = "\n" + "Terminal URL: " + "-Dapp.url" +
			"\n" + "Online storage: " + "-Dstorage.url" +
			"\n" + "Mongo database: " + "-Dmongo.uri" +
			"\n" + "Terminal Profile: " + "-Dterminal.profile"
	
	private val description = "\n" + "Terminal URL: " + terminalPath +
			"\n" + "Online storage: " + storagePath +
			"\n" + "Mongo database: " + mongoPath +
			"\n" + "Terminal Profile: " + terminalProfile
	
	// Runs the database listener, update checker and log checker side by side; a failure in one is logged and does not stop the others
	suspend fun start(): Job = coroutineScope {
		// Runs before any launch, so an exit here leaves no task half started.
		argumentsValidation()
		launch {
			try {
				VersionsDatabaseListener().listen()
			} catch (t: Throwable) {
				logger.error(t) {}
			}
		}
		launch {
			try {
				UpdateChecker().check()
			} catch (t: Throwable) {
				logger.error(t) {}
			}
		}
		launch {
			try {
				PelmeRen().check()
			} catch (t: Throwable) {
				logger.error(t) {}
			}
		}
	}
	
	private fun argumentsValidation() {
		// Blank counts as missing, so "  " fails; logs.url and the logger level are optional.
		if (storagePath.isNullOrBlank() || terminalPath.isNullOrBlank() || mongoPath.isNullOrBlank() || terminalProfile.isNullOrBlank()) {
			logger.error { help }
			exitProcess(0)
		}
		
		logger.info { description }
	}
}

fun main() {
	// runBlocking holds the main thread until all three launched tasks complete.
	runBlocking { Updater().start() }
}
