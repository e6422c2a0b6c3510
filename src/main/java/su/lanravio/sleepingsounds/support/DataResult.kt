/*
 * Models an outcome as Success with data, Error with a throwable, or Loading with optional data.
 */
package su.lanravio.sleepingsounds.support

/**
 * Result of a process operation
 * @param T Result if success
 */
sealed class DataResult<T> {
    data class Success<T>(val data: T) : DataResult<T>()
    data class Error<T>(val error: Throwable) : DataResult<T>()
    class Loading<T>(val data: T? = null) : DataResult<T>()

    /**
     * Exceptions from func, including a null result for Success, become Error; Loading with null
     * data skips func.
     */
    fun <K> map(func: (data: T) -> K): DataResult<K> {
        return try {
            when (this) {
                is Error -> Error(this.error)
                is Success -> Success(func(this.data)!!)
                is Loading -> Loading(this.data?.let(func))
            }
        } catch (error: Exception) {
            Error(error)
        }
    }
}
