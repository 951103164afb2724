/*
 * Exception carrying HTTP status, detail and retry delay, default zero.
 */
package app.teldara.core

class ApiFailure(val status: Int, val detail: String, val retryAfterSeconds: Long = 0) : Exception("HTTP_${status}_$detail")
