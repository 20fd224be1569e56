/*
 * Loads a folder's plug-ins through the API's PluginManager and drives them from text lines,
 * printing ping results, messages and kicks. Unlike BungeeCord, it opens no network listener.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the proxy program, which no registry serves; not the proxy's own code. It loads the
 * plug-in jars of a plugins folder through the API's real PluginManager, as the proxy does, and
 * drives them from lines of input: ping, login NAME [PERMISSION...], connect NAME [PERMISSION...],
 * as NAME COMMAND [ARGS...], end, or a console command. Members that no caller needs return plain
 * defaults.
 */
public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, ProxiedPlayer> players = new HashMap<>();
    private File pluginsFolder;
    private PluginManager pluginManager;
    private CommandSender console;
    private PrintStream out;

    public StandInProxy ( ) {

        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {

            @Override
            public void publish ( final LogRecord record ) {

                out.println(record.getLevel() + ": " + new SimpleFormatter().formatMessage(record));
                if ( record.getThrown() != null ) {

                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush ( ) {

            }

            @Override
            public void close ( ) {

            }
        });
    }

    public static void main ( final String[] args ) throws IOException {

        final StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.run(new File(args[0]), new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    /**
     * Starts the plug-ins of the folder, handles each line of input until "end" or its end, then stops.
     */
    public void run ( final File pluginsFolder, final BufferedReader in, final PrintStream out ) throws IOException {

        this.pluginsFolder = pluginsFolder;
        this.out = out;
        console = StandInSender.console(out);
        players.clear();
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        String line;
        while ( (line = in.readLine()) != null && !line.trim().equals("end") ) {

            handle(line.trim().split(" +"));
        }
        stop();
    }

    private void handle ( final String[] words ) {

        switch (words[0]) {

            case "":
                return;
            case "ping":

                final ServerPing serverPing = new ServerPing(new ServerPing.Protocol("StandInProxy 1.21", 767), new ServerPing.Players(20, 0, null), new TextComponent("A Minecraft Proxy"), null);
                final ServerPing response = pluginManager.callEvent(new ProxyPingEvent(null, serverPing, (event, error) -> { })).getResponse();
                out.println("description: " + response.getDescriptionComponent().toLegacyText());
                out.println("version: " + response.getVersion().getName() + ", protocol " + response.getVersion().getProtocol());
                return;
            case "login":

                pluginManager.callEvent(new PostLoginEvent(player(words), null, (event, error) -> { }));
                return;
            case "connect":

                pluginManager.callEvent(new ServerConnectEvent(player(words), null, ServerConnectEvent.Reason.JOIN_PROXY));
                return;
            case "as":

                dispatch(players.get(words[1]), Arrays.copyOfRange(words, 2, words.length));
                return;
            default:
                dispatch(console, words);
        }
    }

    private ProxiedPlayer player ( final String[] words ) {

        final ProxiedPlayer player = StandInSender.player(words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length)), out);
        players.put(words[1], player);
        return player;
    }

    private void dispatch ( final CommandSender sender, final String[] words ) {

        if ( !pluginManager.dispatchCommand(sender, String.join(" ", words)) ) {

            out.println("Command not found");
        }
    }

    @Override
    public String getName ( ) {

        return "StandInProxy";
    }

    @Override
    public String getVersion ( ) {

        return "1.21";
    }

    @Override
    public String getTranslation ( final String name, final Object... args ) {

        // Returns the key unchanged, unlike BungeeCord, which looks the key up in its message
        // bundle and formats the arguments into it.
        return name;
    }

    @Override
    public Logger getLogger ( ) {

        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers ( ) {

        // Always empty in this stub, even after login lines, unlike BungeeCord, which returns the
        // connected players.
        return Collections.emptyList();
    }

    @Override
    public ProxiedPlayer getPlayer ( final String name ) {

        // Null for every name in this stub, unlike BungeeCord, which finds an online player by
        // name.
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer ( final UUID uuid ) {

        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers ( ) {

        return Collections.emptyMap();
    }

    @Override
    public ServerInfo getServerInfo ( final String name ) {

        return null;
    }

    @Override
    public PluginManager getPluginManager ( ) {

        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter ( ) {

        return null;
    }

    @Override
    public void setConfigurationAdapter ( final ConfigurationAdapter adapter ) {

    }

    @Override
    public ReconnectHandler getReconnectHandler ( ) {

        return null;
    }

    @Override
    public void setReconnectHandler ( final ReconnectHandler handler ) {

    }

    /**
     * What a proxy stop does for the plug-ins: each one is disabled.
     */
    @Override
    public void stop ( ) {

        // Only calls onDisable on each plug-in, unlike BungeeCord, which also cancels the
        // plug-ins' scheduled tasks and disconnects the players.
        for ( final Plugin plugin : pluginManager.getPlugins() ) {

            plugin.onDisable();
        }
    }

    @Override
    public void stop ( final String reason ) {

        stop();
    }

    @Override
    public void registerChannel ( final String channel ) {

    }

    @Override
    public void unregisterChannel ( final String channel ) {

    }

    @Override
    public Collection<String> getChannels ( ) {

        return Collections.emptyList();
    }

    @Override
    public String getGameVersion ( ) {

        return "1.21";
    }

    @Override
    public int getProtocolVersion ( ) {

        return 767;
    }

    @Override
    public ServerInfo constructServerInfo ( final String name, final InetSocketAddress address, final String motd, final boolean restricted ) {

        return null;
    }

    @Override
    public ServerInfo constructServerInfo ( final String name, final SocketAddress address, final String motd, final boolean restricted ) {

        return null;
    }

    @Override
    public CommandSender getConsole ( ) {

        return console;
    }

    @Override
    public File getPluginsFolder ( ) {

        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler ( ) {

        // Null in this stub, unlike BungeeCord, which always gives a working task scheduler.
        return null;
    }

    @Override
    public int getOnlineCount ( ) {

        return 0;
    }

    @Override
    public void broadcast ( final String message ) {

    }

    @Override
    public void broadcast ( final BaseComponent... message ) {

    }

    @Override
    public void broadcast ( final BaseComponent message ) {

    }

    @Override
    public Collection<String> getDisabledCommands ( ) {

        return Collections.emptyList();
    }

    /**
     * A configuration that answers false or null to every question, so commands are not logged.
     */
    @Override
    public ProxyConfig getConfig ( ) {

        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProxyConfig.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer ( final String name ) {

        return Collections.emptyList();
    }

    @Override
    public Title createTitle ( ) {

        return null;
    }

    @Override
    public Unsafe unsafe ( ) {

        return null;
    }
}
