package transport

/**
 * What is uploaded: one queue of events, named by name.
 */
data class UploadContext(val name : String)
