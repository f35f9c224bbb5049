// Stand-in for the server's Bukkit API, holding only what the plug-in and the stand-in server call.
// Its main is the stand-in server: it loads the plug-in, initializes one world and generates the
// chunks named on the command line over a flat stand-in ground in place of the server's own.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    public JavaPlugin enablePlugin(File serverFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(name, new File(serverFolder, "plugins/" + name), this);
        plugin.onEnable();
        return plugin;
    }

    public World createWorld(long seed) {
        World world = new World(seed);
        pluginManager.callEvent(new WorldInitEvent(world));
        return world;
    }

    /** Lays stone up to y 62 over the whole region, then runs every populator of the world on it. */
    public LimitedRegion generateChunk(World world, int chunkX, int chunkZ) {
        LimitedRegion region = new LimitedRegion(world, chunkX, chunkZ);
        int buffer = region.getBuffer();
        for (int x = chunkX * 16 - buffer; x < chunkX * 16 + 16 + buffer; x++)
            for (int z = chunkZ * 16 - buffer; z < chunkZ * 16 + 16 + buffer; z++)
                for (int y = world.getMinHeight(); y < 63; y++)
                    region.setType(x, y, z, Material.STONE);
        for (BlockPopulator populator : world.getPopulators())
            populator.populate(world, new Random(world.getSeed()), chunkX, chunkZ, region);
        return region;
    }

    /** Arguments: the server folder, the world seed, then chunk x and chunk z of each chunk. */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        JavaPlugin plugin = server.enablePlugin(new File(args[0]));
        World world = server.createWorld(Long.parseLong(args[1]));
        for (int i = 2; i + 1 < args.length; i += 2) {
            int chunkX = Integer.parseInt(args[i]);
            int chunkZ = Integer.parseInt(args[i + 1]);
            LimitedRegion region = server.generateChunk(world, chunkX, chunkZ);
            Map<Material, Integer> counts = new EnumMap<>(Material.class);
            int highest = world.getMinHeight() - 1;
            for (int x = chunkX * 16; x < chunkX * 16 + 16; x++)
                for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++)
                    for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                        Material type = region.getType(x, y, z);
                        counts.merge(type, 1, Integer::sum);
                        if (type != Material.AIR)
                            highest = Math.max(highest, y);
                    }
            System.out.println("Chunk " + chunkX + " " + chunkZ + ": " + counts + ", highest block at y " + highest);
        }
        plugin.onDisable();
    }
}
