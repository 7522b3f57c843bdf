// Stand-in for the Flutter embedding's FlutterActivity: onCreate makes the engine with the shell
// arguments, attaches its plugins to this activity and calls configureFlutterEngine; onDestroy
// calls cleanUpFlutterEngine and destroys the engine. As Flutter's, it is a LifecycleOwner whose
// lifecycle follows the activity's. No Flutter view is shown.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private FlutterEngine flutterEngine;
    private final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this, getFlutterShellArgs().toArray());
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
            // This stub tears down fully even during a configuration change, so ActivityAware
            // plugins never get the config-change detach and reattach calls that Flutter gives
            // them.
            flutterEngine.destroy();
            flutterEngine = null;
        }
        super.onDestroy();
    }

    public FlutterShellArgs getFlutterShellArgs() {
        // Always empty in this stub, whereas Flutter's FlutterActivity reads the shell arguments
        // from the launching Intent.
        return new FlutterShellArgs(new String[0]);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
