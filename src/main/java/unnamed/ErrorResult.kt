package unnamed

/** The answer of a server call: HTTP status (0 when the server was not reached) and body text. */
data class ErrorResult(val status: Int, val body: String)
