// Stand-in for androidx.lifecycle's MutableLiveData: no caller observes it, so a posted value and a removed observer change nothing.
package androidx.lifecycle;

public class MutableLiveData<T> {
    public void removeObserver(Observer<? super T> observer) {
    }

    public void postValue(T value) {
    }
}
