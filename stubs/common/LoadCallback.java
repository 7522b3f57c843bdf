// Stand-in for emoji2's metadata-repo load callback.
package common;

public interface LoadCallback {
    void onLoaded(Object metadata);

    void onFailed(Throwable error);
}
