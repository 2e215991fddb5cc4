/*
 * Wraps one native synth handle from FluidSynthJNI.fluidNewSynth and passes it as the first
 * argument of each forwarding call. A handle of zero means no synth exists: the no-argument
 * constructor starts there, initFluidSynth creates a synth only from zero, and fluidQuit releases
 * it and returns to zero. The forwarding methods do not check the handle themselves. fluidPlayMidi
 * hands playback to a separate FluidPlayer object, while convertFile is static and needs no synth
 * at all.
 */
package com.fenlaro.midisynth;

import android.content.Context;

public class FluidSynth {
	/**
	 * Native synth handle; zero means no synth, as left by the no-argument constructor and by
	 * fluidQuit.
	 */
	private long fluidSynthMemoryAddress;

	public FluidSynth() {
		this.fluidSynthMemoryAddress = 0;
	}

	/**
	 * Creates the native synth at once; isInit then reports whether the returned handle is
	 * nonzero.
	 */
	public FluidSynth(Context context, int sampleRate, int bufferSize, boolean reverb, boolean chorus, float gain, int polyphony, int interpolation) {
		initFluidSynth(context, sampleRate, bufferSize, reverb, chorus, gain, polyphony, interpolation);
	}

	public boolean isInit() {
		return fluidSynthMemoryAddress != 0;
	}

	/**
	 * While a nonzero handle is held, a second call creates nothing, ignores its arguments and
	 * returns the existing handle.
	 */
	public long initFluidSynth(Context context, int sampleRate, int bufferSize, boolean reverb, boolean chorus, float gain, int polyphony, int interpolation) {
		if (fluidSynthMemoryAddress == 0)
			fluidSynthMemoryAddress = FluidSynthJNI.fluidNewSynth(context, sampleRate, bufferSize, reverb, chorus, gain, polyphony, interpolation);
		return fluidSynthMemoryAddress;
	}

	public long getFluidSynthMemoryAddress() {
		return fluidSynthMemoryAddress;
	}

	/**
	 * Returns the native result unchanged, with no check or conversion here.
	 */
	public int fluidSfLoad(String path, boolean resetPresets) {
		return FluidSynthJNI.fluidSfLoad(fluidSynthMemoryAddress, path, resetPresets);
	}

	public int fluidSfUnload(int id, boolean resetPresets) {
		return FluidSynthJNI.fluidSfUnload(fluidSynthMemoryAddress, id, resetPresets);
	}

	public boolean fluidNoteOn(int chan, int key, int veloc) {
		return FluidSynthJNI.fluidNoteOn(fluidSynthMemoryAddress, chan, key, veloc);
	}

	public boolean fluidNoteOff(int chan, int key) {
		return FluidSynthJNI.fluidNoteOff(fluidSynthMemoryAddress, chan, key);
	}

	public boolean fluidProgramChange(int chan, int prog) {
		return FluidSynthJNI.fluidProgramChange(fluidSynthMemoryAddress, chan, prog);
	}

	public boolean fluidControlChange(int chan, int ctrl, int val) {
		return FluidSynthJNI.fluidControlChange(fluidSynthMemoryAddress, chan, ctrl, val);
	}

	public boolean fluidChannelPressure(int chan, int val) {
		return FluidSynthJNI.fluidChannelPressure(fluidSynthMemoryAddress, chan, val);
	}

	public boolean fluidPitchBend(int chan, int val) {
		return FluidSynthJNI.fluidPitchBend(fluidSynthMemoryAddress, chan, val);
	}

	public boolean fluidPitchWheelSensitivity(int chan, int val) {
		return FluidSynthJNI.fluidPitchWheelSensitivity(fluidSynthMemoryAddress, chan, val);
	}

	public boolean fluidSynthSetReverbOn(boolean on) {
		return FluidSynthJNI.fluidSynthSetReverbOn(fluidSynthMemoryAddress, on);
    }

	public boolean fluidSynthSetReverb(double roomsize,
                                    double damping,
                                    double width,
                                    double level) {
		return FluidSynthJNI.fluidSynthSetReverb(fluidSynthMemoryAddress, roomsize, damping, width, level);
	}

	public boolean fluidSystemReset() {
		return FluidSynthJNI.fluidSystemReset(fluidSynthMemoryAddress);
	}

	public void fluidSuspend() {
		FluidSynthJNI.fluidSuspend(fluidSynthMemoryAddress);
	}

	public void fluidResume() {
		FluidSynthJNI.fluidResume(fluidSynthMemoryAddress);
	}

	/**
	 * Clears the stored handle, so isInit reports false and initFluidSynth creates a new synth.
	 */
	public void fluidQuit() {
		FluidSynthJNI.fluidQuit(fluidSynthMemoryAddress);
		fluidSynthMemoryAddress = 0;
	}

	public  int[] fluidGetListPrograms(int sfont_id)
	{
		return FluidSynthJNI.fluidGetListPrograms(fluidSynthMemoryAddress,sfont_id);

	}

	public Object[] fluidGetAllPreset(int sfont_id)
	{
		return FluidSynthJNI.fluidGetAllPreset( fluidSynthMemoryAddress, sfont_id);
	}

	public boolean fluidProgramSelect(int sfont_id,int chan,int bank_num,int preset_num)
	{

		return FluidSynthJNI.fluidProgramSelect(fluidSynthMemoryAddress,sfont_id,chan,bank_num,preset_num);
	}


	/**
	 * Unlike FluidPlayer.play, this wraps the new handle in a fresh FluidPlayer, so each call
	 * yields a separate player object.
	 */
	public FluidPlayer fluidPlayMidi(String midifile)
	{
		return new FluidPlayer(FluidSynthJNI.fluidPlayMidi(fluidSynthMemoryAddress,midifile));
	}

	/**
	 * Static and handle-free, so it does not depend on initFluidSynth having been called.
	 */
	public static boolean convertFile(String dls_path, String path_to_save, String path_to_midi)
	{
		return FluidSynthJNI.convertFile(dls_path,path_to_save, path_to_midi);
	}


}
