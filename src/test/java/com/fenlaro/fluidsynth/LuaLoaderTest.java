/*
 * Robolectric tests for the com.fenlaro.fluidsynth Lua module, whose audio goes to WAV files in a
 * temp directory named by the fluidsynth.audioFile property. Each synth gets its own file, with
 * the synth handle filling in the %d. Scripts load a soundfont and play notes or a MIDI file. The
 * tests then read the 16-bit little-endian samples back and compare the peak of the body with the
 * peak of the last 0.4 s, which shows that sound started and then stopped. Other tests check the
 * handles, the preset lists, file growth across suspend and resume, and the 0, false or -1 answers
 * when setup fails.
 */
package com.fenlaro.fluidsynth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import simulator.Lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * synth and sfont stay as globals so that every later chunk can pass them.
     */
    private static final String INIT = "fluid = require 'com.fenlaro.fluidsynth'\n"
            + "synth = fluid.fluidInit()\n"
            + "sfont = fluid.fluidSfLoad('/usr/share/sounds/sf2/TimGM6mb.sf2', true)\n";
    /** 0.4 s of stereo samples at 44100 Hz. */
    private static final int TAIL = 35280;
    private File wavs;

    @Before
    public void setUp() throws Exception {
        wavs = Files.createTempDirectory("wav").toFile();
        // Set before any Lua runs, so the synth's driver writes into this test's own directory.
        System.setProperty("fluidsynth.audioFile", wavs + "/synth-%d.wav");
    }

    @After
    public void tearDown() {
        System.clearProperty("fluidsynth.audioFile");
        // The directory can only be deleted once every WAV the test produced has been removed.
        for (File wav : wavs.listFiles()) {
            wav.delete();
        }
        wavs.delete();
    }

    @Test
    public void fluidInitAndSfLoadGiveHandlesAndListTheSoundfont() throws Exception {
        Lua lua = start("programs = fluid.fluidGetListPrograms(sfont)\n"
                + "presets = fluid.fluidGetListPresets(sfont)\n"
                + "fluid.fluidQuit()\n");
        assertTrue(lua.get("fluid").get("isAvailable").toboolean());
        assertTrue(lua.get("fluid").get("sdCard").isstring());
        assertTrue(lua.get("synth").toint() > 0);
        assertTrue(lua.get("sfont").toint() > 0);
        // This soundfont has 136 presets. Lua's 41st entry is program 40, named Violin.
        assertEquals(136, lua.get("presets").length());
        assertEquals(136, lua.get("programs").length());
        assertEquals("Violin", lua.get("presets").get(41).tojstring());
        assertEquals(40, lua.get("programs").get(41).toint());
    }

    @Test
    public void notesOfTheSelectedProgramReachTheWavUntilNoteOffOrStopDefaultPlayer() throws Exception {
        Lua lua = start("results = {fluid.fluidProgramSelect(sfont, 0, 0, 40), fluid.fluidProgramChange(1, 40),\n"
                + "  fluid.fluidControlChange(0, 7, 127), fluid.fluidChannelPressure(0, 100),\n"
                + "  fluid.fluidPitchWheelSensitivity(0, 2), fluid.fluidPitchBend(0, 8192), fluid.fluidNoteOn(0, 69, 120)}\n");
        // The driver renders in real time, so the sleeps decide how long each note sounds before
        // the next call.
        Thread.sleep(500);
        run(lua, "results[8] = fluid.fluidNoteOff(0, 69)\nresults[9] = fluid.fluidNoteOn(1, 72)\n");
        Thread.sleep(500);
        run(lua, "results[10] = fluid.stopDefaultPlayer()\n");
        Thread.sleep(1000);
        run(lua, "fluid.fluidQuit()\n");
        // Every call, from program selection through stopDefaultPlayer, must return true.
        for (int i = 1; i <= 10; i++) {
            assertTrue("result " + i, lua.get("results").get(i).toboolean());
        }
        short[] samples = samples(new File(wavs, "synth-" + lua.get("synth").toint() + ".wav"));
        // 2 * TAIL is 70560 samples, or 0.8 s, left out so that the body's peak excludes the
        // stopping. The last TAIL samples (35280 = 44100 × 2 channels × 0.4 s) must be near
        // silence.
        assertTrue(peak(samples, 0, samples.length - 2 * TAIL) > 2000);
        assertTrue(peak(samples, samples.length - TAIL, samples.length) < 200);
    }

    @Test
    public void fluidPlayPlaysTheMidiFileUntilStopMusicPlayer() throws Exception {
        Lua lua = start("song = fluid.fluidPlay('examples/scale.mid')\n");
        Thread.sleep(1000);
        run(lua, "stopped = fluid.stopMusicPlayer(song)\n");
        Thread.sleep(1000);
        run(lua, "fluid.fluidQuit()\n");
        assertTrue(lua.get("song").toint() > 0);
        assertTrue(lua.get("stopped").toboolean());
        // The MIDI player writes its own file, which is the one not named after the synth handle.
        File music = wavs.listFiles((dir, name) -> !name.equals("synth-" + lua.get("synth").toint() + ".wav"))[0];
        short[] samples = samples(music);
        assertTrue(peak(samples, 0, samples.length - 2 * TAIL) > 2000);
        assertTrue(peak(samples, samples.length - TAIL, samples.length) < 200);
    }

    @Test
    public void resetUnloadSuspendResumeAndQuit() throws Exception {
        Lua lua = start("reset = fluid.fluidSystemReset()\n"
                + "unloaded = fluid.fluidSfUnload(sfont, true)\n"
                + "presets = fluid.fluidGetListPresets(sfont)\n"
                + "fluid.fluidSuspend()\n");
        File wav = new File(wavs, "synth-" + lua.get("synth").toint() + ".wav");
        // While suspended, the file must not grow over 300 ms. After resuming, it must be longer
        // than a bare 44-byte WAV header.
        long suspended = wav.length();
        Thread.sleep(300);
        assertEquals(suspended, wav.length());
        run(lua, "fluid.fluidResume()\n");
        Thread.sleep(300);
        long resumed = wav.length();
        run(lua, "fluid.fluidQuit()\nafterQuit = fluid.fluidNoteOn(0, 60)\n");
        assertTrue(resumed > 44);
        assertTrue(lua.get("reset").toboolean());
        // Unloading answers 0, and the unloaded soundfont then lists no presets. After fluidQuit,
        // noteOn gives false.
        assertEquals(0, lua.get("unloaded").toint());
        assertEquals(0, lua.get("presets").length());
        assertFalse(lua.get("afterQuit").toboolean());
    }

    @Test
    public void withoutSynthSoundfontIdOrArgumentsTheCallsGiveNothing() throws Exception {
        // The output points into a directory that does not exist. With it, fluidInit gives 0, as
        // the asserts show, and every call below must fail quietly.
        System.setProperty("fluidsynth.audioFile", wavs + "/missing/synth-%d.wav");
        Lua lua = start("results = {fluid.fluidNoteOn(0, 60), fluid.fluidControlChange(), fluid.stopDefaultPlayer(),\n"
                + "  fluid.fluidSystemReset(), fluid.fluidProgramSelect(0, 0, 0, 40)}\n"
                + "unloaded = fluid.fluidSfUnload(1)\n"
                + "song = fluid.fluidPlay()\n"
                + "presets = fluid.fluidGetListPresets(0)\n"
                + "programs = fluid.fluidGetListPrograms(1)\n");
        assertEquals(0, lua.get("synth").toint());
        assertEquals(0, lua.get("sfont").toint());
        for (int i = 1; i <= 5; i++) {
            assertFalse("result " + i, lua.get("results").get(i).toboolean());
        }
        assertEquals(-1, lua.get("unloaded").toint());
        assertEquals(0, lua.get("song").toint());
        assertEquals(0, lua.get("presets").length());
        assertEquals(0, lua.get("programs").length());
    }

    @Test
    public void aLibraryThatFailsToLoadGivesIsAvailableFalseUntilTryLoadLibs() throws Exception {
        // Hiding the native library makes require fail to load it. It is restored in finally
        // before any assertion, so tryLoadLibs can load it and later tests still find it.
        File lib = new File("target/native/librubycellsynth.so");
        File moved = new File("target/native/librubycellsynth.so.moved");
        assertTrue(lib.renameTo(moved));
        Lua lua;
        try {
            lua = new Lua("fluid = require 'com.fenlaro.fluidsynth'\n");
        } finally {
            assertTrue(moved.renameTo(lib));
        }
        assertFalse(lua.get("fluid").get("isAvailable").toboolean());
        run(lua, "loaded = fluid.tryLoadLibs()\n");
        assertTrue(lua.get("loaded").toboolean());
    }

    /** Runs the code once the simulator has started, so the synth's file starts with the code. */
    private static Lua start(String code) throws Exception {
        Lua lua = new Lua("");
        run(lua, INIT + code);
        return lua;
    }

    private static void run(Lua lua, String code) {
        // Loads the code into the same globals the simulator uses, so state from earlier chunks
        // persists, and runs it synchronously.
        LuaValue chunk = lua.corona.getLuaState().getGlobals().load(code);
        chunk.call();
    }

    /** The 16-bit samples of a WAV file that the file audio driver wrote. */
    private static short[] samples(File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // The samples begin 8 bytes past the "data" tag, after its 4-byte size field. ISO-8859-1
        // maps each byte to one char, so the string index equals the byte offset.
        int data = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("data") + 8;
        // slice() makes the view start at that offset, and WAV samples are little-endian.
        ShortBuffer buffer = ByteBuffer.wrap(bytes, data, bytes.length - data).slice()
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] samples = new short[buffer.remaining()];
        buffer.get(samples);
        return samples;
    }

    private static int peak(short[] samples, int from, int to) {
        int peak = 0;
        // from is negative when a file is shorter than TAIL, so it is clamped to 0.
        for (int i = Math.max(from, 0); i < to; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }
}
