// Stand-in for androidx.activity's ActivityResultCallback: the one method its callers use.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
