// Stand-in for Corona's CoronaEnvironment (the host's, not served).
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;

public class CoronaEnvironment {
    static CoronaActivity coronaActivity;
    static final ArrayList<CoronaRuntimeListener> runtimeListeners = new ArrayList<>();

    public static Context getApplicationContext() {
        return coronaActivity == null ? null : coronaActivity.getApplicationContext();
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        runtimeListeners.add(listener);
    }
}
