// Stand-in for androidx.fragment's (R8-renamed) FragmentTransition: tells the shared-element callback that the shared elements start or end.
package androidx.fragment.app;

import java.util.Map;

public final class n0_2 {
    private n0_2() {}

    public interface SharedElementCallback {
        void onSharedElementStartEnd(boolean start, Map<String, Object> sharedElements);
    }

    public static void a(Object inFragment, Object outFragment, boolean isPop, Map<String, Object> sharedElements) {
        Object fragment = isPop ? outFragment : inFragment;
        if (fragment instanceof SharedElementCallback) {
            ((SharedElementCallback) fragment).onSharedElementStartEnd(false, sharedElements);
        }
    }
}
