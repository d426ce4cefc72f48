package app.query

/**
 * The uri a QueryParams queries; nothing reads members of it.
 */
class ContentUri
