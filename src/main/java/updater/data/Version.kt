package updater.data

/**
 * As a data class, two values are equal only when version and md5 both match.
 */
data class Version(
        val version: String,
        val md5: String
)
