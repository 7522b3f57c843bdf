// Stand-in for androidx.lifecycle's MutableLiveData: a value that is posted to its observers on the main thread.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MutableLiveData<T> {
    private final List<Observer<? super T>> observers = new CopyOnWriteArrayList<>();

    public void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }

    public void postValue(T value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Observer<? super T> observer : observers) observer.onChanged(value);
        });
    }
}
