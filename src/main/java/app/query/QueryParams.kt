/*
 * Holds the arguments for one content query; limit defaults to -1.
 */
package app.query

internal class QueryParams(
    val projection: Array<String>,
    val uri: ContentUri?,
    val selection: String? = null,
    val selectionArgs: String? = null,
    val sortOrder: String? = null,
    val limit: Int = -1
)
