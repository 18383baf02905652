/*
 * Stand-in for the Airbridge SDK (not served by any registry), with only the calls GCAirBridge
 * makes. Airbridge's server can't be had, so the events it would send are kept here and printed;
 * once tracking is stopped they are dropped, and no more are kept.
 */
package co.ab180.airbridge;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Airbridge {

    private static final List<String> events = new ArrayList<>();
    private static boolean trackingStopped = false;

    /**
     * Only keeps and prints the event in this stub; the Airbridge SDK sends it on to Airbridge's
     * server.
     */
    public static synchronized void trackEvent(String category, Map<String, Object> attributes) {
        keep(category + " " + attributes);
    }

    public static synchronized void handleDeeplink(Uri deeplink) {
        keep("airbridge.deeplink " + deeplink);
    }

    public static synchronized void stopTracking() {
        trackingStopped = true;
        events.clear();
    }

    /** The events kept to send. */
    public static synchronized List<String> events() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    private static void keep(String event) {
        if (trackingStopped) {
            return;
        }
        events.add(event);
        System.out.println("airbridge <- " + event);
    }
}
