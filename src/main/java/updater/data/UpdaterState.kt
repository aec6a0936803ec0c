/*
 * Keeps a BSON-mapped version record whose id is null and version empty until they are set.
 */
package updater.data

import org.bson.codecs.pojo.annotations.BsonId
import org.bson.types.ObjectId

data class UpdaterState(
        @BsonId
        var id: ObjectId? = null,

        var version: String = ""
)
