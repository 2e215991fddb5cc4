/*
 * Manages two native FluidSynth synths through JNI as a singleton: defaultPlayer takes live note
 * and controller events and owns loaded soundfonts, and musicPlayer plays MIDI files. init must
 * run first, since until then both handles are 0 and most methods return their default result
 * (false, 0, -1 or null) without calling native code. A soundfont is loaded into defaultPlayer,
 * then shared with musicPlayer by native pointer, and musicSfontIds records the id pairing for
 * later removal. Quit releases both synths and zeroes the handles.
 */
package com.fenlaro.fluidsynth;

import android.content.Context;
import android.util.Log;

import com.fenlaro.midisynth.FluidSynthJNI;

import java.util.HashMap;

public class FluidSynthController {

    private static FluidSynthController instance = new FluidSynthController();
    private String TAG = "Corona";

    /**
     * Native synth handle; 0 means not created or already quit, and the guarded methods test for
     * that value.
     */
    private long defaultPlayer;

    private long musicPlayer;

    /**
     * These settings are read by NewPlayer, so init assigns them before creating either synth.
     */
    private boolean ENABLE_REVERB;
    private boolean ENABLE_CHORUS;
    private float SYNTH_GAIN;
    private int INTERP;
    private int SAMPLE_RATE;
    private int BUFFER_SIZE;
    private int POLYNUM;


    /**
     * Maps a soundfont id on defaultPlayer to the id fluidAddSfont gave on musicPlayer; entries
     * are added on load.
     */
    private HashMap<Integer, Integer> musicSfontIds = new HashMap<Integer, Integer>();

    public static FluidSynthController getInstance() {
        return instance;
    }

    public int init(Context context) {
        // Cleared first so that, if synth creation throws, the guards see no player.
        defaultPlayer = 0;
        musicPlayer = 0;

        BasicOpenSLParams params = BasicOpenSLParams.getParams(context);

        SAMPLE_RATE = params.getSampleRate();
        BUFFER_SIZE = params.getBufferSize();
        ENABLE_CHORUS = true;
        ENABLE_REVERB = true;
        SYNTH_GAIN = 1.0f;
        POLYNUM = 128;
        INTERP = 1;


        // Both synths are created with the same settings assigned just above.
        defaultPlayer = NewPlayer(context);
        musicPlayer = NewPlayer(context);

        Log("Init, defaultPlayer=" + defaultPlayer + ", musicPlayer=" + musicPlayer);

        // The long handle is narrowed to int for the caller.
        return  (int) defaultPlayer;
    }

    private long NewPlayer(Context context){
        return FluidSynthJNI.fluidNewSynth(context, SAMPLE_RATE, BUFFER_SIZE, ENABLE_REVERB, ENABLE_CHORUS, SYNTH_GAIN, POLYNUM, INTERP);
    }

    private void Log(String string) {
        Log.d(TAG, "RCFluidSynth:" + string);
    }

    /**
     * Returns the defaultPlayer soundfont id, or 0 with no default player; a positive id is also
     * added to musicPlayer, so if loading gives 3 and adding gives 1, the map holds 3 to 1.
     */
    public int LoadSoundfont(String sfFiles, boolean loadResetPresets) {
        int result = 0;
        if (defaultPlayer != 0) {
            result = FluidSynthJNI.fluidSfLoad(defaultPlayer, sfFiles, loadResetPresets);
            Log("Load sounfont sfontId=" + result);

            if (result > 0){
                int musicSfontId = AddSoundfontToMusicPlayer(result);

                Log("AddSoundfontToMusicPlayer: musicSfontId = " + musicSfontId);

                musicSfontIds.put(result, musicSfontId);
            }
        } else {
            Log("Can not load soundfont due to no default player");
        }
        return result;
    }

    /**
     * Returns -1 when there is no default player; the music-player copy is removed only if the map
     * has a positive id for sfontId.
     */
    public int UnloadSoundfont(int sfontId, boolean resetPresets) {
        int result = -1;
        if (defaultPlayer != 0) {
            // Unload from musicplayer too, first: the soundfont is found through the default player
            if (musicSfontIds.containsKey(sfontId) && musicSfontIds.get(sfontId) > 0){
                RemoveSoundfontFromMusicPlayer(sfontId);
            }
            result = FluidSynthJNI.fluidSfUnload(defaultPlayer, sfontId, resetPresets);
            Log("Load sounfont result=" + result);
        } else {
            Log("Can not unload soundfont due to no default player");
        }
        return result;
    }

    /**
     * Returns the native soundfont pointer for an id on defaultPlayer, or 0 when there is no
     * default player.
     */
    public long GetSoundfontByID(int id){
        if (defaultPlayer != 0) {
            return FluidSynthJNI.fluidGetSfByID(defaultPlayer, id);
        }
        return 0;
    }

    /**
     * Returns 0 without a music player; otherwise the native result, which LoadSoundfont stores as
     * the music-player id.
     */
    public int AddSoundfontToMusicPlayer(int sfontId) {
        int result = 0;
        if (musicPlayer != 0) {
            // GetSoundfontByID() returns the fluid_sfont_t* reference (memory address) for sfontId
            long sfontsMemoryAddress = GetSoundfontByID(sfontId);
            result = FluidSynthJNI.fluidAddSfont(musicPlayer, sfontsMemoryAddress);
        }
        return result;
    }

    /**
     * return false if there is no musicPlayer
     * */
    public boolean RemoveSoundfontFromMusicPlayer(int id) {
        // The pointer is looked up through defaultPlayer, so with no default player a 0 pointer is
        // passed to the native call.
        boolean result = false;
        if (musicPlayer != 0) {
            long sfontsMemoryAddress = GetSoundfontByID(id);
            result = FluidSynthJNI.fluidRemoveSfont(musicPlayer, sfontsMemoryAddress);
        }

        return result;
    }

    /**
     * Starts the file on musicPlayer and returns the native result narrowed to int, or 0 with no
     * music player.
     */
    public int PlayMidiFile(String filePath) {
        int result = 0;
        if (musicPlayer != 0) {
            result = (int) FluidSynthJNI.fluidPlayMidi(musicPlayer, filePath);
        }
        return result;
    }

    // Stop the player
    public boolean StopMusicPlayer(int resultLoadPlayFile) {
        // The argument goes straight to the native stop; afterwards the music synth, if present,
        // is reset whatever stop returned.
        boolean result = FluidSynthJNI.fluidPlayerStop(resultLoadPlayFile);
        if(musicPlayer != 0){
            FluidSynthJNI.fluidSystemReset(musicPlayer);
        }
        return result;
    }

    // Stop the default player
    public boolean StopDefaultPlayer() {
        boolean result = false;
        if (defaultPlayer != 0) {
            // Returns false when there is no default player.
            result = FluidSynthJNI.fluidPlayerStop(defaultPlayer);
        }
        return result;
    }

    /**
     * Live events go only to defaultPlayer, so MIDI file playback on musicPlayer is not affected;
     * this method alone logs the missing-player case.
     */
    public boolean NoteOn(int midiChannel, int noteID, int keyPressure) {
            boolean result = false;
            if (defaultPlayer != 0) {
                result = FluidSynthJNI.fluidNoteOn(defaultPlayer, midiChannel, noteID, keyPressure);
            } else {
                Log("Can not play note on due to no default player");
            }
            return result;
        }

        public boolean NoteOff(int midiChannel, int noteID) {
            boolean result = false;
            if (defaultPlayer != 0) {
                result = FluidSynthJNI.fluidNoteOff(defaultPlayer, midiChannel, noteID);
            }
            return result;
        }

        /**
         * Sets the instrument on a channel of defaultPlayer; false with no default player.
         */
        public boolean ProgramChange(int midiChannel, int instrumentID) {
            boolean result = false;
            if (defaultPlayer != 0) {
                result = FluidSynthJNI.fluidProgramChange(defaultPlayer, midiChannel, instrumentID);
            }
            return result;
        }

        /**
         * Selects a preset by soundfont id, bank and preset number on defaultPlayer, where sfontId
         * is an id returned by LoadSoundfont.
         */
        public boolean ProgramSelect(int sfontId, int midiChannel, int bankNum, int presetNum) {
            boolean result = false;
                result = FluidSynthJNI.fluidProgramSelect(defaultPlayer, sfontId, midiChannel, bankNum, presetNum);
            return result;
        }

        /**
         * Sends a controller number and value to a channel of defaultPlayer; false with no default
         * player.
         */
        public boolean ControlChange(int midiChannel, int controlNumber, int controlValue) {
            boolean result = false;
            if (defaultPlayer != 0) {
                result = FluidSynthJNI.fluidControlChange(defaultPlayer, midiChannel, controlNumber, controlValue);
            }
            return result;
        }

        public boolean ChannelPressure(int midiChannel, int channelPressureValue) {
            boolean result = false;
            if (defaultPlayer != 0) {
                result = FluidSynthJNI.fluidChannelPressure(defaultPlayer, midiChannel, channelPressureValue);
            }
            return result;
        }

        /**
         * Passes the bend value through unchanged to defaultPlayer; false with no default player.
         */
        public boolean PitchBend(int midiChannel, int pitchBendValue) {
            boolean result = false;
            if (defaultPlayer != 0) {
                result = FluidSynthJNI.fluidPitchBend(defaultPlayer, midiChannel, pitchBendValue);
            }
            return result;
        }

        public boolean PitchWheelSensitivity(int midiChannel, int pitchWheelSensivityValue) {
            boolean result = false;
            if (defaultPlayer != 0) {
                result = FluidSynthJNI.fluidPitchWheelSensitivity(defaultPlayer, midiChannel, pitchWheelSensivityValue);
            }
            return result;
        }

        // set channel instruments and controlle to initial state
        public boolean SystemReset() {
            boolean result = false;
            // Both synths must exist; && short-circuits, so if the music reset returns false the
            // default synth is not reset and false is returned.
            if (musicPlayer != 0 && defaultPlayer != 0) {
                result = FluidSynthJNI.fluidSystemReset(musicPlayer);
                result = result && FluidSynthJNI.fluidSystemReset(defaultPlayer);
            }
            return result;
        }

        /**
         * Both handles are passed without a zero check, music synth first; Resume below follows
         * the same order.
         */
        public void Suspend() {
            Log.d("Parse","Suspend");
            FluidSynthJNI.fluidSuspend(musicPlayer);
            FluidSynthJNI.fluidSuspend(defaultPlayer);
        }

        public void Resume() {
            Log.d("Parse","Resume");
            FluidSynthJNI.fluidResume(musicPlayer);
            FluidSynthJNI.fluidResume(defaultPlayer);
        }

        public void Quit() {
            try {
                // Exceptions are logged and not rethrown. If the first quit throws, the default
                // player is never quit. The quit handles are cleared, so later calls find none.
                Log.d(TAG, "fluidQuit: " + musicPlayer + ", " + defaultPlayer);
                // The music synth is quit and its handle cleared before the default synth.
                FluidSynthJNI.fluidQuit(musicPlayer);
                musicPlayer = 0;
                FluidSynthJNI.fluidQuit(defaultPlayer);
                defaultPlayer = 0;
            }
            catch (Exception e)
            {
                Log.d(TAG, "FluidSynth Controller: catch an exception");
                e.printStackTrace();
            }
        }

        /**
         * Get the instrument Ids list from a soundfont
         * @param sfontId The soundfont ID
         * @return all programIDs in list
         * */
        public int[] GetListPrograms(int sfontId){
            // Returns null when there is no default player.
            int[] listPrograms = null;
            if (defaultPlayer != 0)
                listPrograms = FluidSynthJNI.fluidGetListPrograms(defaultPlayer, sfontId);
            return listPrograms;
        }

        public String[] GetListPresets(int sfontId){
            String[] listPreset = null;
            if (defaultPlayer != 0){
                // The native result is cast to String[] here; null when there is no default
                // player.
                listPreset = (String[]) FluidSynthJNI.fluidGetAllPreset(defaultPlayer, sfontId);
            }
            return listPreset;
        }
    }
