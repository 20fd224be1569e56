/*
 * Disconnects a joining player right after login while maintenance is on, unless they have
 * maintenance.bypass and provided the Kick setting is true; it is registered only when Kick-Event
 * is "PostLogin".
 */
package de.calbera.maintenance.listener;

import de.calbera.maintenance.Maintenance;

import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PostLoginListener implements Listener {

    private final Maintenance instance;
    private boolean kick;
    private String kick_message;

    public PostLoginListener (final Maintenance instance) {


        this.instance = instance;
    }

    @EventHandler
    public void onPostLoginListener (final PostLoginEvent event) {

        final ProxiedPlayer proxiedPlayer = event.getPlayer();
        // The maintenance state is read from ProxyPingListener, which holds the single live flag
        // that the command toggles.
        if ( instance.getProxyPingListener().isMaintenance() && !(proxiedPlayer.hasPermission("maintenance.bypass")) ) {

            if ( kick ) {

                proxiedPlayer.disconnect(TextComponent.fromLegacyText(kick_message));
            }
        }
    }

    /**
     * Called from onEnable before registration and again by the reload subcommand; the disconnect
     * text gets the '&' color translation.
     */
    public void loadMessage ( ) {

        instance.getLogger().log(Level.INFO, "Loading Kick-Message...");
        kick_message = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Kick-Message"));
        kick = instance.getConfiguration().getBoolean("Kick");
        instance.getLogger().log(Level.INFO, "Kick-Message loaded");
    }

}
