/*
 * Bootstraps the plugin on the BungeeCord proxy. onEnable loads config.yml through ConfigManager,
 * builds the ping listener, both kick listeners and the command, and has each read its values from
 * the shared Configuration. It then registers the ping listener, one kick listener and the
 * command. All components reach each other and the Configuration through this object's getters,
 * and the live maintenance flag sits in ProxyPingListener. The order matters: the Configuration
 * must exist before any component loads, and components must be loaded before registration lets
 * events reach them, while onDisable writes the in-memory Configuration back to the file.
 */
package de.calbera.maintenance;

import de.calbera.maintenance.commands.maintenanceCommand;
import de.calbera.maintenance.configmanager.ConfigManager;
import de.calbera.maintenance.listener.PostLoginListener;
import de.calbera.maintenance.listener.ProxyPingListener;
import de.calbera.maintenance.listener.ServerConnectListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;

public class Maintenance extends Plugin {

    public Maintenance ( ) {

        instance = this;
    }

    private static Maintenance instance;
    private ConfigManager configManager;
    private Configuration configuration;
    private ProxyPingListener proxyPingListener;
    /**
     * Read once in onEnable to pick which kick listener gets registered; the reload subcommand
     * does not read it again, so a changed value takes effect only on the next enable.
     */
    private String kickEvent;
    private PostLoginListener postLoginListener;
    private ServerConnectListener serverConnectListener;
    private maintenanceCommand maintenanceCommand;

    @Override
    public void onEnable ( ) {

        getLogger().log(Level.INFO, "Starting Maintenance Plugin by Sample Author...");
        getLogger().log(Level.INFO, "Loading ConfigManager...");
        configManager = new ConfigManager(this);
        getLogger().log(Level.INFO, "ConfigManager loaded");
        getLogger().log(Level.INFO, "Loading Configuration..");
        try {
            configuration = configManager.loadConfig();
            getLogger().log(Level.INFO, "Configuration loaded");
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "An error has occurred while loading Configuration: ", exception);
            // Leaving here means no listener or command is created or registered and configuration
            // stays null, which onDisable checks before saving.
            return;
        }
        getLogger().log(Level.INFO, "Loading Kick-Event...");
        kickEvent = configuration.getString("Kick-Event");
        getLogger().log(Level.INFO, "Kick-Event loaded");
        getLogger().log(Level.INFO, "Loading ProxyPingListener...");
        // Each component is constructed and then immediately loads its values from the
        // Configuration loaded above, before any of them is registered, so no event or command
        // sees unset fields.
        proxyPingListener = new ProxyPingListener(this);
        getLogger().log(Level.INFO, "ProxyPingListener loaded");
        proxyPingListener.loadSettings();
        getLogger().log(Level.INFO, "Loading PostLoginListener...");
        postLoginListener = new PostLoginListener(this);
        getLogger().log(Level.INFO, "PostLoginListener loaded");
        postLoginListener.loadMessage();
        getLogger().log(Level.INFO, "Loading ServerConnectListener...");
        serverConnectListener = new ServerConnectListener(this);
        getLogger().log(Level.INFO, "ServerConnectListener loaded");
        serverConnectListener.loadMessage();
        getLogger().log(Level.INFO, "Loading MaintenanceCommand...");
        maintenanceCommand = new maintenanceCommand(this);
        getLogger().log(Level.INFO, "MaintenanceCommand loaded");
        maintenanceCommand.loadMessages();
        getLogger().log(Level.INFO, "Registering Listener...");
        // A false result returns before the command is registered, although the ping listener was
        // already registered inside registerListener.
        if ( !registerListener() ) {

            getLogger().log(Level.WARNING, "An error has occurred while registering Listenrs: Could not define Kick-Event! Please use 'PostLogin' or 'ServerConnect'");
            return;
        }
        getLogger().log(Level.INFO, "Listener registered");
        getLogger().log(Level.INFO, "Registering Commands...");
        registerCommands();
        getLogger().log(Level.INFO, "Commands registered");

    }

    @Override
    public void onDisable ( ) {

        // A configuration that could not be loaded is not written back, so the file stays as it is.
        if ( configuration == null ) {

            return;
        }
        try {
            // Writes back the in-memory configuration, including a Maintenance value toggled by a
            // player or the console, so the state survives a restart.
            configManager.saveConfig(configuration);
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "An error has occurred while saveing Configuration: ", exception);
        }
    }

    /**
     * Re-reads config.yml for the reload subcommand; the maintenance flag keeps its current value,
     * which the toggles hold only in memory until disable.
     */
    public void reloadConfiguration ( ) {

        // The flag is taken from the listener, not the file. Example: a toggle turned maintenance
        // on in memory while the file still says false; the fresh load reads false, the set below
        // puts true back, and loadSettings then reads true.
        final boolean maintenance = proxyPingListener.isMaintenance();
        try {
            configuration = configManager.loadConfig();
        } catch (IOException exception) {
            // On failure the previous Configuration stays in place and the exception propagates to
            // the caller.
            throw new UncheckedIOException(exception);
        }
        configuration.set("Maintenance", maintenance);
    }

    // Returns true when the configured kick event could be registered
    private boolean registerListener ( ) {

        PluginManager pluginManager = getProxy().getPluginManager();
        // The ping listener is registered whatever the kick event value is, so ping responses
        // change even when this method returns false.
        pluginManager.registerListener(this, proxyPingListener);
        // The match is case-sensitive; only "PostLogin" and "ServerConnect" are accepted, and a
        // missing value reads as empty and counts as unknown.
        switch (kickEvent) {

            case "PostLogin":

                // Only one of the two kick listeners is ever registered, so a player is checked
                // either once at login or at each server connect.
                pluginManager.registerListener(this, postLoginListener);
                return true;
            case "ServerConnect":

                pluginManager.registerListener(this, serverConnectListener);
                return true;
            default:
                return false;
        }
    }

    private void registerCommands ( ) {

        PluginManager pluginManager = getProxy().getPluginManager();
        pluginManager.registerCommand(this, maintenanceCommand);
    }

    public ConfigManager getConfigManager ( ) {

        return configManager;
    }

    public Configuration getConfiguration ( ) {

        return configuration;
    }

    public ProxyPingListener getProxyPingListener ( ) {

        return proxyPingListener;
    }

    public PostLoginListener getPostLoginListener ( ) {

        return postLoginListener;
    }

    public ServerConnectListener getServerConnectListener ( ) {

        return serverConnectListener;
    }

    public maintenanceCommand getMaintenanceCommand ( ) {

        return maintenanceCommand;
    }
}
