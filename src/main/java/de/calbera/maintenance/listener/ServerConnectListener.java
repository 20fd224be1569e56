/*
 * Disconnects a player on each attempt to connect to a backend server while maintenance is on,
 * unless they have maintenance.bypass and provided the Kick setting is true; it is registered only
 * when Kick-Event is "ServerConnect".
 */
package de.calbera.maintenance.listener;

import de.calbera.maintenance.Maintenance;

import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerConnectListener implements Listener {

    private final Maintenance instance;
    private boolean kick;
    private String kick_message;

    public ServerConnectListener(final Maintenance instance) {


        this.instance = instance;
    }

    @EventHandler
    public void onServerConnectListener (final ServerConnectEvent event) {

        final ProxiedPlayer proxiedPlayer = event.getPlayer();
        // Because the event fires on every backend connection, players already online are removed
        // at their next server switch after maintenance is turned on.
        if ( instance.getProxyPingListener().isMaintenance() && !(proxiedPlayer.hasPermission("maintenance.bypass")) ) {

            if ( kick ) {

                proxiedPlayer.disconnect(TextComponent.fromLegacyText(kick_message));
            }
        }
    }

    /**
     * Reads the same Kick-Message and Kick keys as PostLoginListener, so both kick modes share one
     * message and one on/off switch.
     */
    public void loadMessage ( ) {

        instance.getLogger().log(Level.INFO, "Loading Kick-Message...");
        kick_message = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Kick-Message"));
        kick = instance.getConfiguration().getBoolean("Kick");
        instance.getLogger().log(Level.INFO, "Kick-Message loaded");
    }
}
