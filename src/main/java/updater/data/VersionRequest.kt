/*
 * Wraps a list of Version entries, which is empty when none are given.
 */
package updater.data

data class VersionRequest(
        val versions: List<Version> = emptyList()
)
