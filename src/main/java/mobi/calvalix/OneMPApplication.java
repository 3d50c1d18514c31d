/*
 * Application that lazily creates Google Analytics trackers and caches one per TrackerName in a
 * map, so repeated calls for a name return the same Tracker. G_TRACKER is built from a tracking id
 * string, and GLOBAL_TRACKER from the global_tracker XML resource.
 */
package mobi.calvalix;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class OneMPApplication extends Application {

    public enum TrackerName {
        G_TRACKER,
        GLOBAL_TRACKER
    }

    private HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    private static final String G_TRACKING_ID     = "YOUR_TRACKING_ID";

    /**
     * Synchronized so that two first calls for the same name cannot both miss the map and create
     * two trackers. Any name other than G_TRACKER falls to the XML-configured tracker.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics gAnalytics = GoogleAnalytics.getInstance(this);

            switch (trackerId) {
                case G_TRACKER:
                    trackers.put(trackerId, gAnalytics.newTracker(G_TRACKING_ID));
                    break;
                case GLOBAL_TRACKER:
                default:
                    trackers.put(trackerId, gAnalytics.newTracker(R.xml.global_tracker));
                    break;
            }
        }

        return trackers.get(trackerId);
    }

}
