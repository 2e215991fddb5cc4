/*
 * Exposes a FluidSynth-based MIDI synthesizer to Lua as a Corona plugin library. When Lua requires
 * the plugin, invoke tries to load the two native libraries and records the runtime and
 * application context. It then registers a set of NamedJavaFunction wrappers under the library
 * name passed as the first argument. Each wrapper reads its Lua arguments by position, using a
 * default when an argument is absent or of the wrong type, and forwards them to the controller
 * from FluidSynthController.getInstance(). It then pushes one result back, or none for suspend,
 * resume and quit. fluidInit hands the controller the context captured in invoke, so require must
 * run before fluidInit is called.
 */
package com.fenlaro.fluidsynth;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeProvider;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction {
    /**
     * Log tag shared by the outer class and most wrappers.
     */
    static final String TAG = "Corona";
    private static boolean USING_UI_THREAD = false;

    /**
     * Null until invoke runs. fluidInit passes it to controller.init, so calling fluidInit before
     * require would pass null.
     */
    private Context mContext;
    /**
     * Fetched once when the loader is constructed. Every wrapper is an inner class, so all of them
     * forward to this same controller instance.
     */
    FluidSynthController controller = FluidSynthController.getInstance();
    /**
     * Runtime bound to the Lua state that required the plugin, set in invoke.
     */
    private CoronaRuntime mRuntime;

    /**
     * Loads the native libraries and returns whether both loaded.
     */
    private boolean internalLoadLibs() {
        // Stays false unless both loadLibrary calls return normally, so a partial load still
        // reports false.
        boolean isAvailable = false;
        try {
            Log.d(TAG, "internalLoadLibs: ");
            // The libraries load in this order. If the first one throws, the second is never
            // attempted.
            System.loadLibrary("fluidsynth");
            System.loadLibrary("rubycellsynth");
            isAvailable = true;

        } catch (Error error) {
            // Catching Error covers UnsatisfiedLinkError and other link failures. The failure
            // becomes a false result instead of propagating into Lua.
            Log.d(TAG, "internalLoadLibs: load failed");
            error.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     */
    @Override
    public int invoke(LuaState L) {
        // Internal library loading
        final boolean LIB_AVAILABLE = internalLoadLibs();

        // Get the current Corona runtime and the application context
        mRuntime = CoronaRuntimeProvider.getRuntimeByLuaState(L);
        // Captured here so that fluidInit, which runs later, can pass it to controller.init.
        mContext = CoronaEnvironment.getApplicationContext();

        // Create the library using Jnlua.
        // The functions below are registered under the library name passed as the first argument.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
                {
                        new TryLoadLibsWrapper(),// load library
                        new NewFluidSynthWrapper(),
                        new PlayMidiFileWrapper(),
                        new LoadSoundFontWrapper(),
                        new UnloadSoundFontWrapper(),
                        new StopMusicPlayerWrapper(),
                        new StopDefaultPlayerWrapper(),
                        new SendNoteOnWrapper(),
                        new SendNoteOffWrapper(),
                        new SendControlChangeWrapper(),
                        new SendChannelPressureWrapper(),
                        new SendPitchBendWrapper(),
                        new SendPitchWheelSensitivityWrapper(),
                        new SendProgramChangeWrapper(),
                        new SystemResetWrapper(),
                        new SuspendWrapper(),
                        new ResumeWrapper(),
                        new QuitWrapper(),
                        new GetListProgramsWrapper(),
                        new GetListPresetsWrapper(),
                        new SendProgramSelectWrapper()
                };
        // Argument 1 is the module name that require supplies. The setField(-2) calls below rely
        // on register leaving the library table on top of the stack.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Add the "sdCard" and "isAvailable" fields to the library table
        int top = L.getTop();
        // Each push puts the value above the table, so index -2 addresses the table and setField
        // stores the value into it and pops it.
        L.pushString(Environment.getExternalStorageDirectory().getAbsolutePath());
        L.setField(-2, "sdCard");
        // Reflects only the load attempt made during require. A later tryLoadLibs call returns a
        // fresh result but does not update this field.
        L.pushBoolean(LIB_AVAILABLE);
        L.setField(-2, "isAvailable");
        // Restores the stack to the height recorded just after register, so only the library table
        // is left for the single return value.
        L.setTop(top);
        // The one returned value is the library table, which becomes the result of require.
        return 1;
    }

    /**
     * Initializes the synth and returns the controller's result code.
     */
    @SuppressWarnings("unused")
    private class NewFluidSynthWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "fluidInit";
        }

        @Override
        public int invoke(LuaState luaState) {
            Log.d(TAG, "invoke: fluidInit");
            // The controller's integer result goes back to Lua unchanged. Any meaning of
            // particular codes is defined by the controller.
            int defaultPlayer = controller.init(mContext);
            luaState.pushInteger(defaultPlayer);
            return 1;
        }
    }

    /**
     * Lua-callable retry of native library loading, returning true only if both libraries load on
     * this attempt.
     */
    @SuppressWarnings("unused")
    private class TryLoadLibsWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "tryLoadLibs";
        }

        @Override
        public int invoke(LuaState luaState) {
            Log.d(TAG, "invoke: tryLoadLibs");
            // Runs the same loading routine as require, so it can be called again after a failure
            // at require time.
            boolean isAvailable = internalLoadLibs();
            luaState.pushBoolean(isAvailable);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class PlayMidiFileWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "fluidPlay";
        }

        @Override
        public int invoke(LuaState luaState) {
            // A non-string first argument returns 0 without calling the controller.
            if (luaState.isString(1)) {
                String pathString = luaState.toString(1);
                int playRef = controller.PlayMidiFile(pathString);
                luaState.pushInteger(playRef);
            } else {
                luaState.pushInteger(0);
            }
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class LoadSoundFontWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidSfLoad";
        }

        @Override
        public int invoke(LuaState luaState) {
            Log.d(TAG, "invoke: fluidSfLoad");
            // If argument 1 is not a string, path stays null and is still passed to LoadSoundfont.
            String path = null;
            boolean resetPresets = false;
            if (luaState.isString(1)) {
                path = luaState.toString(1);
            }
            // Argument 2 may be a number or a boolean. For example, 1 gives true and 0 gives
            // false. Any other type or a missing argument leaves it false.
            if (luaState.isNumber(2)) {
                resetPresets = luaState.toInteger(2) != 0;
            } else if (luaState.isBoolean(2)) {
                resetPresets = luaState.toBoolean(2);
            }

            int soundFontID = controller.LoadSoundfont(path, resetPresets);
            luaState.pushInteger(soundFontID);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class UnloadSoundFontWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidSfUnload";
        }

        @Override
        public int invoke(LuaState luaState) {
            // With no numeric first argument, ID 0 is passed through to UnloadSoundfont.
            int sfontsId = 0;
            boolean resetPresets = false;
            if (luaState.isNumber(1)) {
                sfontsId = luaState.toInteger(1);
            }
            // Uses the same number-or-boolean rule for argument 2 as fluidSfLoad.
            if (luaState.isNumber(2)) {
                resetPresets = luaState.toInteger(2) != 0;
            } else if (luaState.isBoolean(2)) {
                resetPresets = luaState.toBoolean(2);
            }

            int result = controller.UnloadSoundfont(sfontsId, resetPresets);
            luaState.pushInteger(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class StopMusicPlayerWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "stopMusicPlayer";
        }

        @Override
        public int invoke(LuaState luaState) {
            // A missing or non-numeric reference is sent to StopMusicPlayer as 0.
            int playRef = 0;
            if (luaState.isNumber(1)) {
                playRef = luaState.toInteger(1);
            }
            boolean result = controller.StopMusicPlayer(playRef);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class StopDefaultPlayerWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "stopDefaultPlayer";
        }

        @Override
        public int invoke(LuaState luaState) {
            boolean result = controller.StopDefaultPlayer();
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SendNoteOnWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidNoteOn";
        }

        @Override
        public int invoke(LuaState luaState) {
            int channel = 0;
            int key = 0;
            // Velocity defaults to 64 when argument 3 is missing. For example, fluidNoteOn(0, 60)
            // calls NoteOn(0, 60, 64). Channel and key default to 0.
            int velocity = 64;
            if (luaState.isNumber(1)) {
                channel = luaState.toInteger(1);
            }
            if (luaState.isNumber(2)) {
                key = luaState.toInteger(2);
            }
            if (luaState.isNumber(3)) {
                velocity = luaState.toInteger(3);
            }
            boolean result = controller.NoteOn(channel, key, velocity);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SendNoteOffWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidNoteOff";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Channel and key default to 0, so fluidNoteOff() with no arguments releases key 0 on
            // channel 0.
            int channel = 0;
            int key = 0;
            if (luaState.isNumber(1)) {
                channel = luaState.toInteger(1);
            }
            if (luaState.isNumber(2)) {
                key = luaState.toInteger(2);
            }
            boolean result = controller.NoteOff(channel, key);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SendControlChangeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidControlChange";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Unlike the note wrappers, these default to -1 and are forwarded unchanged. For
            // example, fluidControlChange(0, 7) calls ControlChange(0, 7, -1), and the controller
            // decides what -1 means.
            int channel = -1;
            int control = -1;
            int value = -1;
            if (luaState.isNumber(1)) {
                channel = luaState.toInteger(1);
            }
            if (luaState.isNumber(2)) {
                control = luaState.toInteger(2);
            }
            if (luaState.isNumber(3)) {
                value = luaState.toInteger(3);
            }
            boolean result = controller.ControlChange(channel, control, value);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SendProgramChangeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidProgramChange";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Missing arguments become -1 and are passed to ProgramChange as-is.
            int channel = -1;
            int program = -1;
            if (luaState.isNumber(1)) {
                channel = luaState.toInteger(1);
            }
            if (luaState.isNumber(2)) {
                program = luaState.toInteger(2);
            }
            boolean result = controller.ProgramChange(channel, program);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SendChannelPressureWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidChannelPressure";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Missing channel or value becomes -1 and is passed to ChannelPressure as-is.
            int channel = -1;
            int value = -1;
            if (luaState.isNumber(1)) {
                channel = luaState.toInteger(1);
            }
            if (luaState.isNumber(2)) {
                value = luaState.toInteger(2);
            }
            boolean result = controller.ChannelPressure(channel, value);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SendPitchBendWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidPitchBend";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Missing channel or value becomes -1 and is forwarded unchanged. The value is passed
            // as the caller gave it, with no conversion or range check here.
            int channel = -1;
            int value = -1;
            if (luaState.isNumber(1)) {
                channel = luaState.toInteger(1);
            }
            if (luaState.isNumber(2)) {
                value = luaState.toInteger(2);
            }
            boolean result = controller.PitchBend(channel, value);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SendPitchWheelSensitivityWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidPitchWheelSensitivity";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Missing channel or value becomes -1 and is passed to PitchWheelSensitivity as-is.
            int channel = -1;
            int value = -1;
            if (luaState.isNumber(1)) {
                channel = luaState.toInteger(1);
            }
            if (luaState.isNumber(2)) {
                value = luaState.toInteger(2);
            }
            boolean result = controller.PitchWheelSensitivity(channel, value);
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SystemResetWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidSystemReset";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Takes no arguments and returns the controller's boolean result.
            boolean result = controller.SystemReset();
            luaState.pushBoolean(result);
            return 1;
        }
    }

    @SuppressWarnings("unused")
    private class SuspendWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidSuspend";
        }

        @Override
        public int invoke(LuaState luaState) {
            controller.Suspend();
            // Returning 0 means the Lua call yields no values.
            return 0;
        }
    }

    @SuppressWarnings("unused")
    private class ResumeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidResume";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Logs under the tag "Parse" rather than TAG, so this message will not appear when
            // logs are filtered by TAG.
            Log.d("Parse", "ResumeWrapper");
            controller.Resume();
            return 0;
        }
    }

    @SuppressWarnings("unused")
    private class QuitWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "fluidQuit";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Returns nothing to Lua.
            controller.Quit();
            return 0;
        }
    }

    /**
     * Returns a Lua array of the integers the controller reports for a sound font ID.
     */
    private class GetListProgramsWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "fluidGetListPrograms";
        }

        @Override
        public int invoke(LuaState luaState) {
            int soundfontID = 0;
            if (luaState.isNumber(1)) {
                soundfontID = luaState.toInteger(1);
            }

            // The table is created before the ID check, so Lua always receives a table. It is
            // empty when the ID is 0 or less or when the controller returns null.
            luaState.newTable();

            if (soundfontID > 0) {
                int[] presets = controller.GetListPrograms(soundfontID);
                if (presets != null) {
                    for (int i = 0; i < presets.length; i++) {
                        luaState.pushInteger(presets[i]);
                        // rawSet stores at 1-based Lua indices and bypasses metamethods. For
                        // example, presets {0, 5} becomes t[1]=0, t[2]=5.
                        luaState.rawSet(-2, i + 1);
                    }
                }
            }

            return 1;
        }
    }

    /**
     * Returns a Lua array of the strings the controller reports for a sound font ID.
     */
    private class GetListPresetsWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fluidGetListPresets";
        }

        @Override
        public int invoke(LuaState luaState) {
            int sfontID = 0;
            if (luaState.isNumber(1)) {
                sfontID = luaState.toInteger(1);
            }
            // Always returns a table, which is empty for an ID of 0 or less or a null result from
            // the controller.
            luaState.newTable();
            if (sfontID > 0) {
                String[] names = controller.GetListPresets(sfontID);
                if (names != null) {
                    for (int i = 0; i < names.length; i++) {
                        // A null element becomes nil when pushed, which would leave a hole in the
                        // Lua array.
                        luaState.pushString(names[i]);
                        luaState.rawSet(-2, i + 1);
                    }
                }
            }
            return 1;
        }
    }

    private class SendProgramSelectWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "fluidProgramSelect";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Arguments are read at consecutive positions: 1 is the sound font ID, 2 the channel,
            // 3 the bank and 4 the preset. Each non-numeric one defaults to 0.
            int index = 1;
            int sfontId = 0;
            if (luaState.isNumber(index)) {
                sfontId = luaState.toInteger(index);
            }

            // An ID of 0 or less returns false without calling the controller, and the remaining
            // arguments are never read.
            if (sfontId > 0) {
                ++index;
                int channel = 0;
                if (luaState.isNumber(index)) {
                    channel = luaState.toInteger(index);
                }

                ++index;
                int bankNum = 0;
                if (luaState.isNumber(index)) {
                    bankNum = luaState.toInteger(index);
                }

                ++index;
                int presetNum = 0;
                if (luaState.isNumber(index)) {
                    presetNum = luaState.toInteger(index);
                }

                // For example, fluidProgramSelect(3, 9, 128, 0) calls ProgramSelect(3, 9, 128, 0).
                boolean result = controller.ProgramSelect(sfontId, channel, bankNum, presetNum);
                luaState.pushBoolean(result);

            } else {
                luaState.pushBoolean(false);
            }
            return 1;
        }
    }

    /**
     * Reads a number at a stack index, accepting negative indices relative to the top. It returns
     * 0 when the slot is not a number.
     */
    private int getMemoryAddress(LuaState luaState, int index) {
        if (index < 0) {
            // Converts a relative index to an absolute one. For example, with 3 values on the
            // stack, index -1 becomes 3 + (-1) + 1 = 3.
            index = luaState.getTop() + index + 1;
        }

        return luaState.isNumber(index) ? luaState.toInteger(index) : 0;
    }
}
