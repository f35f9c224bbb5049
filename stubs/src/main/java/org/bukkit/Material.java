// Stand-in for the server's Bukkit API, holding only what the plug-in and the stand-in server call.
package org.bukkit;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, WATER, BEDROCK, SNOW_BLOCK, SNOW
}
