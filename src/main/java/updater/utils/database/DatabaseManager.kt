/*
 * Keeps client jar versions in a GridFS bucket and tracks each file's lifecycle through a metadata
 * state of NEW, ACTIVE or BACKUP. Uploads write that metadata. Later methods query and update the
 * bucket's files collection directly as FileWrapper documents. Activating a version stores it in
 * the updaterState collection and then relabels file states, and old backups are pruned in version
 * order.
 */
package updater.utils.database

import com.mongodb.client.FindIterable
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoDatabase
import com.mongodb.client.gridfs.GridFSBucket
import com.mongodb.client.gridfs.GridFSBuckets
import com.mongodb.client.gridfs.GridFSDownloadStream
import com.mongodb.client.gridfs.GridFSFindIterable
import com.mongodb.client.gridfs.model.GridFSUploadOptions
import com.mongodb.client.model.Filters
import com.mongodb.client.result.UpdateResult
import java.io.InputStream
import kotlin.collections.useCursor
import org.bson.Document
import org.bson.types.ObjectId
import org.litote.kmongo.KMongo
import org.litote.kmongo.getCollection
import org.litote.kmongo.or
import org.litote.kmongo.updateOneById
import updater.Updater
import updater.data.FileState
import updater.data.FileWrapper
import updater.data.UpdaterState
import updater.data.Version

class DatabaseManager {
    private val maxFileAmount = 4 // number of backup files that are kept
    private val fileBase = "updaterVersions"
    /**
     * Any profile value other than exactly "development" selects the "wt" database.
     */
    private val databaseName = if (Updater.terminalProfile == "development") "webTerminal" else "wt"
    private val mongoClient: MongoClient = KMongo.createClient()
    val mongoDatabase: MongoDatabase = mongoClient.getDatabase(databaseName)
    private val bucket: GridFSBucket = GridFSBuckets.create(mongoDatabase, fileBase)

    fun upload(version: Version, inputStream: InputStream, fileState: FileState): ObjectId {
        val gridFSUploadOptions = GridFSUploadOptions().metadata(
            Document()
                .append("md5", version.md5)
                .append("state", fileState)
                .append("version", version.version)
        )
        // The stored name comes from the version, so version 1.2.0 becomes client-1.2.0.jar, and
        // gather and getFileByVersion rebuild the same name to find it.
        return bucket.uploadFromStream("client-" + version.version + ".jar", inputStream, gridFSUploadOptions)
    }

    fun gather(version: String): GridFSDownloadStream {
        // With default options, GridFS opens the newest revision when several files share this
        // name.
        return bucket.openDownloadStream("client-" + version + ".jar")
    }

    /**
     * A file matches on either its filename or its md5, so a file stored under another version
     * with identical content is also returned.
     */
    fun getFileByVersion(version: Version): GridFSFindIterable {
        return bucket.find(
            or(
                Filters.eq("filename", "client-" + version.version + ".jar"),
                Filters.eq("metadata.md5", version.md5)
            )
        )
    }

    fun getFileByStatus(state: FileState): FindIterable<FileWrapper> {
        val collection = mongoDatabase.getCollection<FileWrapper>(fileMetadataCollection)
        return collection.find(Filters.eq("metadata.state", state))
    }

    fun markAllNewVersionsAsBackups(): UpdateResult {
        val collection = mongoDatabase.getCollection<FileWrapper>(fileMetadataCollection)
        val filter = Filters.eq("metadata.state", FileState.NEW)
        return collection.updateMany(filter, Document("\$set", Document("metadata.state", FileState.BACKUP)))
    }

    fun actualizeUpdaterState(version: String): UpdaterState {
        val latestApplicationState = getLatestApplicationState()
        val collection = mongoDatabase.getCollection<UpdaterState>("updaterState")
        // The state document is fetched, or created, first and then overwritten in place with the
        // new version.
        collection.updateOneById(latestApplicationState.id!!, latestApplicationState.apply { this.version = version })

        val fileCollection = mongoDatabase.getCollection<FileWrapper>(fileMetadataCollection)
        // Mark previously active versions as backups
        fileCollection.updateMany(
            Filters.eq("metadata.state", FileState.ACTIVE),
            Document("\$set", Document("metadata.state", FileState.BACKUP))
        )
        // Mark the given version as active
        fileCollection.updateOne(
            Filters.eq("metadata.version", version),
            Document("\$set", Document("metadata.state", FileState.ACTIVE))
        )
        return latestApplicationState
    }

    fun deleteOldBackupFiles(): List<FileWrapper> {
        val fileCollection = mongoDatabase.getCollection<FileWrapper>(fileMetadataCollection)
        // The cursor is read into a list and closed, then sorted ascending by Version.order, so
        // the oldest backups come first.
        val results = fileCollection.find(Filters.eq("metadata.state", FileState.BACKUP))
            .useCursor { files -> files.sortedWith(compareBy(Version.order) { it.metadata.version }) }
        // Keep only the backups with the highest versions
        if (results.size > maxFileAmount) {
            // For example, with 6 backups and a limit of 4, indices 0 and 1 are deleted along with
            // their chunks; these are the two lowest versions.
            results.subList(0, results.size - maxFileAmount).forEach {
                bucket.delete(it.id)
            }
        }
        // The returned list still includes the entries that were just deleted.
        return results
    }

    fun getLatestApplicationState(): UpdaterState {
        val collection = mongoDatabase
            .getCollection<UpdaterState>("updaterState")
        // lastOrNull walks the whole cursor and keeps the last document in the order the server
        // returns.
        val result = collection.find().lastOrNull()
        if (result != null) {
            return result
        }
        // No state stored yet, so create and store a default one
        val updaterState = UpdaterState()
        collection.insertOne(updaterState)
        return updaterState
    }

    fun checkIfApplicationSettingsIsNullOrEmpty(): Boolean {
        val collection = mongoDatabase
            .getCollection("applicationSettings")

        // Only the first settings document is checked, and a document with no fields also counts
        // as empty.
        val result = collection.find().first()
        return result == null || result.isEmpty()
    }

    fun getBackofficeLayer(): Any? {
        val collection = mongoDatabase
            .getCollection("applicationSettings")

        // The result is null when there is no settings document or the document lacks this field.
        return collection.find().first()?.get("backofficeLayer")
    }

    fun getTerminalId(): Any? {
        val collection = mongoDatabase
            .getCollection("applicationSettings")

        return collection.find().first()?.get("terminalId")
    }

    companion object {
        /**
         * GridFS keeps a bucket's file metadata in a collection named after the bucket plus
         * .files, so this value must stay in step with fileBase.
         */
        const val fileMetadataCollection = "updaterVersions.files"
    }
}
