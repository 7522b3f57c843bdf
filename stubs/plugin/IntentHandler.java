// Stand-in for a plug-in's handler of an incoming intent.
package plugin;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
