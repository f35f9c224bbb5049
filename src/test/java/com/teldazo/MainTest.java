/*
 * Enables the plug-in on a fresh server over a temporary folder and checks two things. Enabling
 * writes a default config.yml, logs the values read from it, and keeps a hand-edited file on the
 * next enable. Each world created afterwards gets one populator of its own. Log lines are captured
 * by a handler attached to the named logger the plug-in uses.
 */
package com.teldazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.teldazo.generation.TeldaZoPopulator;

class MainTest {
    /**
     * Logger.getLogger returns one shared instance per name, so this is the logger that init hands
     * to a plug-in named AetheriaAH.
     */
    private final Logger logger = Logger.getLogger("AetheriaAH");
    private final List<String> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @AfterEach
    void removeHandler() {
        // The named logger outlives the test, so without removal each run would leave behind a
        // handler that keeps filling an old list.
        logger.removeHandler(handler);
    }

    @Test
    void enableWritesTheDefaultConfigOnceAndLogsItAsItStands(@TempDir Path folder) throws Exception {
        logger.addHandler(handler);
        JavaPlugin plugin = new Server().enablePlugin(folder.toFile());
        Path config = folder.resolve("plugins/AetheriaAH/config.yml");
        assertTrue(Files.readString(config).contains("distance: 12550821"));
        plugin.onDisable();
        assertEquals(List.of("Far Lands Config: Distance=12550821, VoidStart=13000000, VoidEnd=14000000",
                "AetheriaAH (TeldaZo Populator Edition) has been enabled!", "AetheriaAH has been disabled!"), log);

        // Turns start-distance into 200. On the next enable saveDefaultConfig finds the file and
        // leaves it, so the first log line shows VoidStart=200.
        Files.writeString(config, Files.readString(config).replace("13000000", "200"));
        log.clear();
        new Server().enablePlugin(folder.toFile());
        assertTrue(Files.readString(config).contains("start-distance: 200"));
        assertEquals("Far Lands Config: Distance=12550821, VoidStart=200, VoidEnd=14000000", log.get(0));
    }

    @Test
    void everyWorldInitializedAfterEnableGetsItsOwnPopulator(@TempDir Path folder) throws Exception {
        Server server = new Server();
        server.enablePlugin(folder.toFile());
        World first = server.createWorld(1);
        World second = server.createWorld(2);
        assertEquals(1, first.getPopulators().size());
        assertTrue(first.getPopulators().get(0) instanceof TeldaZoPopulator);
        assertEquals(1, second.getPopulators().size());
        // Distinct instances mean each WorldInitEvent builds a new populator instead of sharing
        // one.
        assertNotSame(first.getPopulators().get(0), second.getPopulators().get(0));
    }
}
