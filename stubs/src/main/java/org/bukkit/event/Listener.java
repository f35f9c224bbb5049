// Stand-in for the server's Bukkit API, holding only what the plug-in and the stand-in server call.
package org.bukkit.event;

public interface Listener {
}
