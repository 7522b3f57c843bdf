// Stand-in for androidx.browser's EngagementSignalsCallback: the one method its callers use.
package androidx.browser.customtabs;

import android.os.Bundle;

public interface EngagementSignalsCallback {
    default void onGreatestScrollPercentageIncreased(int scrollPercentage, Bundle extras) {
    }
}
