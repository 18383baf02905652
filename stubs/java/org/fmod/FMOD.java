/*
 * Stand-in for FMOD's Java half (not served by any registry). It keeps the application context
 * between init and close, which is all the app calls; the FMOD engine itself is native and stands
 * aside with the rest of the native game engine.
 */
package org.fmod;

import android.content.Context;

public class FMOD {

    private static Context gContext;

    public static void init(Context context) {
        gContext = context.getApplicationContext();
    }

    public static void close() {
        gContext = null;
    }
}
