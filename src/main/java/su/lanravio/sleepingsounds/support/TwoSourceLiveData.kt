/*
 * Merges two LiveData sources into one. Whenever either source emits, its latest value is stored
 * and the mapper runs over both stored values, and the result is posted.
 */
package su.lanravio.sleepingsounds.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class TwoSourceLiveData<F, S, R>(private val one: LiveData<F>,
                                 private val two: LiveData<S>,
                                 private val map: (F?, S?) -> R) : MediatorLiveData<R>() {
    private var first: F? = null
    private var second: S? = null

    init {
        // the source that has not emitted yet is passed on as null
        addSource(one) {
            first = it
            // postValue hands the value to the main thread, so quick successive emissions may
            // reach observers as only the last result.
            postValue(map.invoke(first, second))
        }
        addSource(two) {
            second = it
            postValue(map.invoke(first, second))
        }
    }
}
