/*
 * Runs the built plug-in jar on the proxy in the stubs folder and checks its behaviour from
 * printed output and the saved config file. Each test may write a config first, then calls run
 * with input lines such as ping, login, connect, as or a console command, and asserts on the text
 * that came back. The proxy instance and ProxyServer registration are shared by every test, while
 * each test gets its own plugins folder. Some tests call run twice on the same folder to check
 * that state survives a restart.
 */
package de.calbera.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.md_5.bungee.api.ProxyServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/**
 * Each job of the plug-in, run from the built jar on the stand-in proxy through the API's PluginManager.
 */
class MaintenanceIT {

    /**
     * One proxy for the whole class; each run call resets its players and creates a new
     * PluginManager, so tests do not see each other's plug-ins.
     */
    private static final StandInProxy proxy = new StandInProxy();
    /**
     * Expected ping description during maintenance, with the legacy colour codes as toLegacyText
     * prints them.
     */
    private static final String MAINTENANCE_PING = "§cThe network is under maintenance\n§7Please try again later";
    /**
     * Suffix of the stub's "NAME disconnected: ..." line, so "Bob" + KICKED matches a kick of Bob.
     */
    private static final String KICKED = " disconnected: The network is under maintenance. Please try again later.";
    private static final String HELP = "[Maintenance] Commands:\n/maintenance\n/maintenance reload";

    static {

        // Done once in a static block because the API refuses to set the ProxyServer instance a
        // second time.
        ProxyServer.setInstance(proxy);
    }

    /**
     * A fresh folder for each test, so one test's saved config cannot change another test's start.
     */
    @TempDir
    Path pluginsFolder;

    /**
     * Starts the proxy on the plugins folder with the built jar, feeds it the lines and returns what it printed.
     */
    private String run ( final String lines ) throws IOException {

        return run(new BufferedReader(new StringReader(lines)));
    }

    private String run ( final BufferedReader in ) throws IOException {

        // The plugin.jar system property must name the built jar; REPLACE_EXISTING is needed
        // because some tests run twice on the same folder.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), pluginsFolder.resolve("Maintenance.jar"), StandardCopyOption.REPLACE_EXISTING);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream keeps the § colour codes intact when the bytes are decoded
        // again below.
        proxy.run(pluginsFolder.toFile(), in, new PrintStream(output, true, "UTF-8"));
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the bundled config.yml into plugins/Maintenance with each "old", "new" pair of lines replaced.
     */
    private void writeConfig ( final String... replacements ) throws IOException {

        // Reads the bundled config relative to the working directory. Arguments come in old/new
        // pairs, and String.replace changes every occurrence; an odd count fails with
        // ArrayIndexOutOfBoundsException on replacements[i + 1].
        String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), StandardCharsets.UTF_8);
        for ( int i = 0; i < replacements.length; i += 2 ) {

            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // The directory is created first, so the plug-in finds this file at start instead of
        // copying its default.
        Files.createDirectories(savedConfig().getParent());
        Files.write(savedConfig(), config.getBytes(StandardCharsets.UTF_8));
    }

    private Path savedConfig ( ) {

        return pluginsFolder.resolve("Maintenance").resolve("config.yml");
    }

    private String savedConfigText ( ) throws IOException {

        return new String(Files.readAllBytes(savedConfig()), StandardCharsets.UTF_8);
    }

    @Test
    void startCopiesTheDefaultConfigAndRegistersTheCommand ( ) throws IOException {

        // With no config present, the first start must write the default, which contains
        // Kick-Event: PostLogin.
        final String output = run("maintenance help");
        assertTrue(output.contains("Enabled plugin Maintenance"), output);
        assertTrue(savedConfigText().contains("Kick-Event: PostLogin"));
        assertTrue(output.contains("CONSOLE received: " + HELP), output);
        // Unparsable YAML is written and the proxy restarted; the unchanged text shows that an
        // existing file is never overwritten, even when it cannot be read.
        Files.write(savedConfig(), "Kick: [true".getBytes(StandardCharsets.UTF_8));
        run("");
        assertEquals("Kick: [true", savedConfigText());
    }

    @Test
    void unknownKickEventKeepsThePingButRegistersNoCommand ( ) throws IOException {

        writeConfig("Maintenance: false", "Maintenance: true", "Kick-Event: PostLogin", "Kick-Event: Lobby");
        // The kick event is invalid, so the command is missing ("Command not found") and Alice
        // stays connected, yet the ping is still rewritten.
        final String output = run("maintenance\nping\nlogin Alice");
        assertTrue(output.contains("Could not define Kick-Event!"), output);
        assertTrue(output.contains("Command not found"), output);
        assertTrue(output.contains(MAINTENANCE_PING), output);
        assertFalse(output.contains("Alice disconnected"), output);
    }

    @Test
    void pingIsRewrittenOnlyDuringMaintenance ( ) throws IOException {

        final String output = run("ping\nmaintenance\nping");
        // Splits the output at the toggle message; if that message is missing, indexOf gives -1
        // and substring throws.
        final int toggled = output.indexOf("Maintenance is now enabled");
        assertTrue(output.substring(0, toggled).contains("description: §fA Minecraft Proxy\nversion: StandInProxy 1.21, protocol 767"), output);
        // During maintenance the version becomes "§4Maintenance" with protocol 0, which marks the
        // client as incompatible.
        assertTrue(output.substring(toggled).contains(MAINTENANCE_PING + "\nversion: §4Maintenance, protocol 0"), output);
    }

    @Test
    void pingKeepsTheVersionWithoutVersionInfo ( ) throws IOException {

        writeConfig("Maintenance: false", "Maintenance: true", "Show: true", "Show: false");
        final String output = run("ping");
        assertTrue(output.contains(MAINTENANCE_PING + "\nversion: StandInProxy 1.21, protocol 767"), output);
    }

    @Test
    void loginKicksDuringMaintenanceUnlessBypassed ( ) throws IOException {

        // Alice logs in before the toggle and Carl holds the bypass permission. Dave only
        // connects, which is not the configured PostLogin event, so only Bob is kicked.
        final String output = run("login Alice\nmaintenance\nlogin Bob\nlogin Carl maintenance.bypass\nconnect Dave");
        assertTrue(output.contains("Bob" + KICKED), output);
        assertFalse(output.contains("Alice disconnected"), output);
        assertFalse(output.contains("Carl disconnected"), output);
        assertFalse(output.contains("Dave disconnected"), output);
    }

    @Test
    void loginKeepsEveryoneWithKickFalse ( ) throws IOException {

        writeConfig("Maintenance: false", "Maintenance: true", "Kick: true", "Kick: false");
        assertFalse(run("login Bob").contains("Bob disconnected"));
    }

    @Test
    void serverConnectKicksDuringMaintenanceUnlessBypassed ( ) throws IOException {

        writeConfig("Maintenance: false", "Maintenance: true", "Kick-Event: PostLogin", "Kick-Event: ServerConnect");
        // Alice passes login because only ServerConnect is handled, then is kicked on connect. The
        // check below proves she is kicked exactly once.
        final String output = run("login Alice\nconnect Alice\nconnect Carl maintenance.bypass");
        assertTrue(output.contains("Alice" + KICKED), output);
        assertEquals(output.indexOf("Alice disconnected"), output.lastIndexOf("Alice disconnected"), output);
        assertFalse(output.contains("Carl disconnected"), output);
    }

    @Test
    void toggleNeedsMaintenanceUseAndIsStored ( ) throws IOException {

        // Bob lacks maintenance.use. Alice's toggle is saved, so a second run on the same folder
        // reads true and her toggle disables it.
        final String output = run("login Alice maintenance.use\nas Alice maintenance\nlogin Bob\nas Bob maintenance");
        assertTrue(output.contains("Alice received: [Maintenance] Maintenance is now enabled."), output);
        assertTrue(output.contains("Bob received: [Maintenance] You do not have permission to do that."), output);
        assertTrue(savedConfigText().contains("Maintenance: true"));
        assertTrue(run("login Alice maintenance.use\nas Alice maintenance").contains("Alice received: [Maintenance] Maintenance is now disabled."));
    }

    @Test
    void consoleToggleSurvivesReloadAndRestart ( ) throws IOException {

        // Just before the reload line is handled, the file is rewritten from the bundled config
        // with a new reload message. The assertions below require the toggled state to outlive
        // that reload and be on disk again afterwards, while the message text comes from the file.
        final String output = run(new BufferedReader(new StringReader("maintenance\nmaintenance reload\nping")) {

            @Override
            public String readLine ( ) throws IOException {

                final String line = super.readLine();
                if ( "maintenance reload".equals(line) ) {

                    writeConfig("has been reloaded", "was read again");
                }
                return line;
            }
        });
        assertTrue(output.contains("CONSOLE received: [Maintenance] Maintenance is now enabled."), output);
        assertTrue(output.contains("CONSOLE received: [Maintenance] The configuration was read again."), output);
        assertTrue(output.contains(MAINTENANCE_PING), output);
        assertTrue(savedConfigText().contains("Maintenance: true") && savedConfigText().contains("was read again"));
        // A new start on the same folder must still be in maintenance.
        assertTrue(run("ping").contains(MAINTENANCE_PING));
    }

    @Test
    void reloadNeedsMaintenanceReload ( ) throws IOException {

        // "RELOAD" shows the argument is matched without regard to case; Bob has maintenance.use
        // but not maintenance.reload.
        final String output = run("login Alice maintenance.reload\nas Alice maintenance RELOAD\nlogin Bob maintenance.use\nas Bob maintenance reload");
        assertTrue(output.contains("Alice received: [Maintenance] The configuration has been reloaded."), output);
        assertTrue(output.contains("Bob received: [Maintenance] You do not have permission to do that."), output);
    }

    @Test
    void otherArgumentsAnswerWithTheHelp ( ) throws IOException {

        // Any argument other than reload, or more than one argument, answers with the help text,
        // for the console and for players.
        final String output = run("maintenance on now\nlogin Alice\nas Alice maintenance on");
        assertTrue(output.contains("CONSOLE received: " + HELP), output);
        assertTrue(output.contains("Alice received: " + HELP), output);
    }
}
