/*
 * Rewrites the server-list ping response while maintenance is on, replacing the MOTD with two
 * configured lines and, if enabled, the version entry with a configured text. It also owns the
 * live maintenance flag: the command toggles it through setMaintenance and both kick listeners
 * read it through isMaintenance. loadSettings fills all fields from the Configuration and must run
 * before the first ping, since the text fields are null until then.
 */
package de.calbera.maintenance.listener;

import de.calbera.maintenance.Maintenance;

import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ProxyPingListener implements Listener {

    private final Maintenance instance;
    /**
     * Only loadSettings and setMaintenance change this flag; loadSettings takes it from the
     * Configuration, which reloadConfiguration has already set to the previous value.
     */
    private boolean maintenance;
    private boolean version_info;
    private String motd_lineone;
    private String motd_linetwo;
    private String version;

    public ProxyPingListener (final Maintenance instance) {

        this.instance = instance;
    }

    @EventHandler
    public void onProxyPingListener (final ProxyPingEvent event) {

        final ServerPing serverPing = event.getResponse();
        if ( maintenance ) {

            // Both MOTD lines are required; if either is empty, the description is left unchanged
            // and a warning is logged on every ping.
            if ( !motd_lineone.isEmpty() ) {

                if ( !motd_linetwo.isEmpty() ) {

                    // Both lines go into one component separated by a newline, which shows as the
                    // two MOTD rows.
                    serverPing.setDescriptionComponent(new TextComponent(motd_lineone + "\n" + motd_linetwo));
                } else {

                    instance.getLogger().log(Level.WARNING, "Second Line of the MOTD can't be empty!");
                }
            } else {

                instance.getLogger().log(Level.WARNING, "First Line of the MOTD can't be empty!");
            }

            // With Version-Info.Show false the version entry is left as the proxy built it.
            if ( version_info ) {

                if ( !version.isEmpty() ) {

                    serverPing.setVersion(new ServerPing.Protocol(version, 0));
                } else {

                    instance.getLogger().log(Level.WARNING, "Text for the Version Info can't be empty when enabled!");
                }
            }
        }

        // Outside maintenance the response is handed back unchanged; inside it, the same object is
        // returned after being edited in place.
        event.setResponse(serverPing);
    }

    public void loadSettings ( ) {

        instance.getLogger().log(Level.INFO, "Loading Settings...");
        // The maintenance flag is read from the configuration, where every toggle is stored.
        maintenance = instance.getConfiguration().getBoolean("Maintenance");
        version_info = instance.getConfiguration().getBoolean("Version-Info.Show");
        // Text values get the '&' color translation; a missing key gives an empty text, which the
        // ping handler then rejects with a warning.
        version = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Version-Info.Text"));
        motd_lineone = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("MessageOfTheDay.First-Line"));
        motd_linetwo = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("MessageOfTheDay.Second-Line"));
        instance.getLogger().log(Level.INFO, "Settings loaded");
    }

    public void setMaintenance (final boolean maintenance) {

        this.maintenance = maintenance;
    }

    public boolean isMaintenance ( ) {

        return maintenance;
    }

    public void setVersion_info (final boolean version_info) {

        this.version_info = version_info;
    }

    public boolean isVersion_info ( ) {

        return version_info;
    }

    public String getMotd_lineone ( ) {

        return motd_lineone;
    }

    public String getMotd_linetwo ( ) {

        return motd_linetwo;
    }

    public String getVersion ( ) {

        return version;
    }
}
