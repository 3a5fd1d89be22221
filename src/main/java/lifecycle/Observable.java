/*
 * onLoaded goes through postValue, so observers get the value on the main thread; posts made in
 * quick succession may deliver only the last value.
 */
package lifecycle;

import androidx.lifecycle.MutableLiveData;

/**
 * The LiveData a loader publishes its results through; onLoaded may be called from any thread.
 */
public class Observable<T> extends MutableLiveData<T> {

    public void onLoaded(T value) {
        postValue(value);
    }
}
