// Stand-in for Corona's CoronaRuntimeListener (the host's, not served): the runtime's life cycle,
// called by the CoronaActivity stand-in.
package com.ansca.corona;

public interface CoronaRuntimeListener {
    /** The runtime is made; main.lua has not run yet. */
    void onLoaded(CoronaRuntime runtime);

    /** main.lua has run. */
    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
