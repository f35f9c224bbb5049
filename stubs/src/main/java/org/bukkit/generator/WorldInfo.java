// Stand-in for the server's Bukkit API, holding only what the plug-in and the stand-in server call.
package org.bukkit.generator;

public interface WorldInfo {
    long getSeed();

    int getMinHeight();

    int getMaxHeight();
}
