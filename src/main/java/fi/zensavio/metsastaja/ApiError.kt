/*
 * Exception that carries an integer status and a string code along with its message.
 */
package fi.zensavio.metsastaja

class ApiError(val status: Int, val code: String, message: String) : Exception(message)
