/*
 * Describes a stored file as a BSON document: its id, name, length, upload time and Metadata.
 */
package updater.data

import java.time.OffsetDateTime

import org.bson.codecs.pojo.annotations.BsonId
import org.bson.types.ObjectId

/**
 * The id field is mapped to the document's BSON id.
 */
data class FileWrapper(
        @BsonId
        val id: ObjectId,
        val filename: String,
        val length: Int,
        val uploadDate: OffsetDateTime,
        val metadata: Metadata
)
