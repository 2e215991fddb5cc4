/*
 * Declares the native entry points behind FluidSynth and FluidPlayer; every body is in native
 * code. Synth functions take the long handle returned by fluidNewSynth as their first argument,
 * and the two player functions take the handle returned by fluidPlayMidi instead. This class loads
 * no native library, and any call made before the library is loaded fails with
 * UnsatisfiedLinkError.
 */
package com.fenlaro.midisynth;

import android.content.Context;

public class FluidSynthJNI {
	public static native long fluidNewSynth(Context context,
	                                        int sampleRate,
	                                        int bufferSize,
	                                        boolean reverb,
	                                        boolean chorus,
	                                        float gain,
	                                        int polyphony,
	                                        int interpolation);

	public static native int fluidSfLoad(long fluidSynthMemoryAddress, String path, boolean resetPresets);
	public static native int fluidSfUnload(long fluidSynthMemoryAddress, int id, boolean resetPresets);
	/**
	 * Returns a native font handle as a long, the same kind of value fluidAddSfont and
	 * fluidRemoveSfont take as their sfont argument.
	 */
	public static native long fluidGetSfByID(long fluidSynthMemoryAddress, int id);
	public static native int fluidAddSfont(long fluidSynthMemoryAddress, long sfont);
	public static native boolean fluidRemoveSfont(long fluidSynthMemoryAddress, long sfont);
	public static native boolean fluidNoteOn(long fluidSynthMemoryAddress, int chan, int key, int veloc);
	public static native boolean fluidNoteOff(long fluidSynthMemoryAddress, int chan, int key);
	public static native boolean fluidProgramChange(long fluidSynthMemoryAddress, int chan, int prog);
	public static native boolean fluidControlChange(long fluidSynthMemoryAddress, int chan, int ctrl, int val);
	public static native boolean fluidChannelPressure(long fluidSynthMemoryAddress, int chan, int val);
	public static native boolean fluidPitchBend(long fluidSynthMemoryAddress, int chan, int val);
	public static native boolean fluidPitchWheelSensitivity(long fluidSynthMemoryAddress, int chan, int val);
	public static native boolean fluidSynthSetReverbOn(long fluidSynthMemoryAddress, boolean on);
	public static native boolean fluidSynthSetReverb(long fluidSynthMemoryAddress,
	                                                 double roomsize,
	                                                 double damping,
	                                                 double width,
	                                                 double level);
	public static native boolean fluidSystemReset(long fluidSynthMemoryAddress);
	public static native void fluidSuspend(long fluidSynthMemoryAddress);
	public static native void fluidResume(long fluidSynthMemoryAddress);
	public static native void fluidQuit(long fluidSynthMemoryAddress);
	public static native int[] fluidGetListPrograms(long fluidSynthMemoryAddress, int sfont_id);
	/**
	 * Returns an untyped Object array whose element type is set by the native code, so callers
	 * must cast each element.
	 */
	public static native Object[] fluidGetAllPreset(long fluidSynthMemoryAddress, int sfont_id);
	public static native boolean fluidProgramSelect(long fluidSynthMemoryAddress, int sfont_id,int chan, int bank_num, int preset_num);
	/**
	 * Returns a player handle, not a synth handle; FluidPlayer passes it to fluidPlayerStop and
	 * fluidPlayerIsPlayDone.
	 */
	public static native long fluidPlayMidi(long fluidSynthMemoryAddress, String midifile);
	/**
	 * Takes no handle, so it works independently of any synth made by fluidNewSynth.
	 */
	public static native boolean convertFile(String dls_path, String path_to_save, String path_to_midi);


	/**
	 * These two take the player handle from fluidPlayMidi rather than the synth handle.
	 */
	public static native boolean fluidPlayerStop(long fluidPlayerMemoryAddress);
	public static native boolean fluidPlayerIsPlayDone(long fluidPlayerMemoryAddress);
}
