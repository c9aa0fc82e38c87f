package streaming

/**
 * Marks a stream that several use cases share.
 */
class StreamSharing
