// Stand-in for androidx.lifecycle's Observer: told each new value.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
