/*
 * Prints an exception's stack trace and does nothing for null.
 */
package su.lanravio.sleepingsounds.support

/**
 * Полезности для обработки ошибок
 */
class Errors {
    companion object {
        fun generalException(exception: Exception?) {
            exception?.printStackTrace()
        }
    }
}
