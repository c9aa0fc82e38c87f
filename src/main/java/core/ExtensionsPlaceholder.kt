package core

/**
 * Holds the place of the use case that camera extensions need.
 */
class ExtensionsPlaceholder
