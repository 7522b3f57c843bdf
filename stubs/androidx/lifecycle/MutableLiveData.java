// Stand-in for androidx.lifecycle's MutableLiveData: a value that is posted to the main thread.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MutableLiveData<T> {
    private volatile T value;
    private final List<Observer<? super T>> observers = new CopyOnWriteArrayList<>();

    public void setValue(T value) {
        this.value = value;
        for (Observer<? super T> observer : observers) observer.onChanged(value);
    }

    public void observeForever(Observer<? super T> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }

    public T getValue() {
        return value;
    }

    public void postValue(T value) {
        new Handler(Looper.getMainLooper()).post(() -> setValue(value));
    }
}
