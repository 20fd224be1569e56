/*
 * Handles /maintenance for players and for other senders. With no argument it flips the
 * maintenance flag held by ProxyPingListener and mirrors it into the Configuration; with "reload"
 * it reloads the file and every component's cached values; anything else prints help. Players need
 * maintenance.use or maintenance.reload, while other senders, such as the console, pass without
 * permission checks. Message texts are cached in fields by loadMessages, which must run before the
 * first execute.
 */
package de.calbera.maintenance.commands;

import de.calbera.maintenance.Maintenance;

import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * The /maintenance command: with no argument it toggles maintenance, and with "reload" it re-reads
 * the messages and settings from config.yml.
 */
public class maintenanceCommand extends Command {


    private final Maintenance instance;
    /**
     * Cached, color-translated message texts; they are null until loadMessages runs, and only a
     * reload refreshes them.
     */
    private String prefix;
    private String no_permissions;
    private String enable_maintenance;
    private String disable_maintenance;
    private String reloaded_plugin;
    private String help;

    public maintenanceCommand (final Maintenance instance) {
        // No permission is passed to the superclass, so any sender can run the command and the
        // checks happen inside execute.
        super("maintenance");
        this.instance = instance;
    }

    @Override
    public void execute ( final CommandSender sender,  final String[] args) {

        if (sender instanceof ProxiedPlayer) {

            final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;
            if ( args.length == 0 ) {

                if ( proxiedPlayer.hasPermission("maintenance.use") ) {

                    // Both writes are needed: the listener field is what ping and kick checks
                    // read, and the Configuration entry is what onDisable saves. Example: false
                    // becomes true and, since the old value was false, the enable message is sent.
                    final boolean maintenance = instance.getProxyPingListener().isMaintenance();
                    instance.getProxyPingListener().setMaintenance(!maintenance);
                    instance.getConfiguration().set("Maintenance", !maintenance);
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(prefix + (maintenance ? disable_maintenance : enable_maintenance)));
                    return;
                }

                //Insufficient Permission(s)
                proxiedPlayer.sendMessage(TextComponent.fromLegacyText(prefix + no_permissions));
                return;
            }

            if ( args.length == 1 ) {

                // Lower-casing lets "Reload" or "RELOAD" match; any other single argument falls
                // out of the switch to the help text, as do two or more arguments.
                final String argument = args[0].toLowerCase();
                switch (argument) {

                    case "reload":

                        if ( proxiedPlayer.hasPermission("maintenance.reload") ) {

                            // reloadConfiguration must come first, since the loaders that follow
                            // read instance.getConfiguration(); both kick listeners are refreshed
                            // even though only one of them is registered.
                            instance.reloadConfiguration();
                            loadMessages();
                            instance.getProxyPingListener().loadSettings();
                            instance.getPostLoginListener().loadMessage();
                            instance.getServerConnectListener().loadMessage();
                            proxiedPlayer.sendMessage(TextComponent.fromLegacyText(prefix + reloaded_plugin));
                            return;
                        }

                        //Insufficient Permission(s)
                        proxiedPlayer.sendMessage(TextComponent.fromLegacyText(prefix + no_permissions));
                        return;
                }
            }

            //Help
            proxiedPlayer.sendMessage(TextComponent.fromLegacyText(prefix + help + "\n" + "§8/§c" + "maintenance" + "\n" + "§8/§c" + "maintenance reload"));
            return;
        }

        if ( args.length == 0 ) {

            final boolean maintenance = instance.getProxyPingListener().isMaintenance();
            // Unlike the player branch the message is sent before the toggle, but both pick it
            // from the old value, so the result is the same.
            sender.sendMessage(TextComponent.fromLegacyText(prefix + (maintenance ? disable_maintenance : enable_maintenance)));
            instance.getProxyPingListener().setMaintenance(!maintenance);
            instance.getConfiguration().set("Maintenance", !maintenance);
            return;
        }

        if ( args.length == 1 ) {

            final String argument = args[0].toLowerCase();
            switch (argument) {

                case "reload":
                    instance.reloadConfiguration();
                    loadMessages();
                    instance.getProxyPingListener().loadSettings();
                    instance.getPostLoginListener().loadMessage();
                    instance.getServerConnectListener().loadMessage();
                    sender.sendMessage(TextComponent.fromLegacyText(prefix + reloaded_plugin));
                    return;
            }
        }

        //Help
        sender.sendMessage(TextComponent.fromLegacyText(prefix + help + "\n" + "§8/§c" + "maintenance" + "\n" + "§8/§c" + "maintenance reload"));
    }

    /**
     * A missing message key reads as an empty text.
     */
    public void loadMessages ( ) {

        instance.getLogger().log(Level.INFO, "Loading Messages...");
        // The '&' translation turns a config text such as "&cDone" into the section-sign color
        // form before it is cached.
        prefix = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Messages.Prefix"));
        no_permissions = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Messages.No-Permissions"));
        enable_maintenance = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Messages.Enable-Maintenance"));
        disable_maintenance = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Messages.Disable-Maintenance"));
        reloaded_plugin = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Messages.Reload-Plugin"));
        help = ChatColor.translateAlternateColorCodes('&', instance.getConfiguration().getString("Messages.Help"));
        instance.getLogger().log(Level.INFO, "Messages loaded");
    }
}
