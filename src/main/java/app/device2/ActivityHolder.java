/*
 * Keeps one final reference to the activity passed at construction.
 */
package app.device2;

import com.solriza.planitearth.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
