package updater.data

/**
 * As a data class, two values are equal only when version and md5 both match.
 */
data class Version(
        val version: String,
        val md5: String
) {
    companion object {
        /** Orders version names part by part, numeric parts by value, so 1.10.0 comes after 1.9.0. */
        val order: Comparator<String> = Comparator { a, b ->
            val (left, right) = a.split('.') to b.split('.')
            left.zip(right) { x, y ->
                val (m, n) = x.toBigIntegerOrNull() to y.toBigIntegerOrNull()
                if (m != null && n != null) m.compareTo(n) else x.compareTo(y)
            }.firstOrNull { it != 0 } ?: left.size.compareTo(right.size)
        }
    }
}
