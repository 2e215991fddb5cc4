/*
 * Holds a native player handle, either passed in or returned by FluidSynthJNI.fluidPlayMidi, and
 * forwards stop and is-done queries to it; a handle of zero means no player exists.
 */
package com.fenlaro.midisynth;

public class FluidPlayer {
    private long fluidPlayerMemoryAddress;
    public FluidPlayer() {
        this.fluidPlayerMemoryAddress = 0;
    }
    public FluidPlayer(long fluidPlayerMemoryAddress) {
        this.fluidPlayerMemoryAddress = fluidPlayerMemoryAddress;
    }

    public boolean isValid() {
        return this.fluidPlayerMemoryAddress != 0;
    }

    public long getFluidPlayerMemoryAddress() {
        return fluidPlayerMemoryAddress;
    }

    /**
     * Overwrites any handle already held, so a player started earlier can no longer be stopped or
     * polled through this object.
     */
    public void play(FluidSynth fluidSynth, String midifile) {
        this.fluidPlayerMemoryAddress = FluidSynthJNI.fluidPlayMidi(fluidSynth.getFluidSynthMemoryAddress(), midifile);
    }

    public boolean stop()
    {
        return FluidSynthJNI.fluidPlayerStop(this.fluidPlayerMemoryAddress);
    }

    public boolean isPlayDone() {
        return FluidSynthJNI.fluidPlayerIsPlayDone(this.fluidPlayerMemoryAddress);
    }
}
