package simulator;

import com.ansca.corona.CoronaActivity;

import org.luaj.vm2.LuaValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Runs a Lua main file in the simulator, as the start does, and reads its globals. */
public class Lua {
    public final Simulator simulator = new Simulator();
    public final CoronaActivity corona;

    public Lua(String code) throws IOException {
        File main = File.createTempFile("main", ".lua");
        main.deleteOnExit();
        Files.write(main.toPath(), code.getBytes("UTF-8"));
        System.setProperty("corona.main", main.getPath());
        corona = simulator.start().get();
    }

    /** Runs the looper, background work and opened activities until all is quiet. */
    public Lua settle() throws Exception {
        simulator.runUntilQuiet(500);
        return this;
    }

    public LuaValue get(String global) {
        return corona.getLuaState().getGlobals().get(global);
    }
}
