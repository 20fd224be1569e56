/*
 * Owns the plugin's config.yml. loadConfig makes sure the data folder and the file exist, seeding
 * a new file from the config.yml bundled with the plugin, then parses it as YAML, and saveConfig
 * writes a Configuration back to the same file.
 */
package de.calbera.maintenance.configmanager;

import com.google.common.io.ByteStreams;

import de.calbera.maintenance.Maintenance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigManager {

    private final Maintenance instance;
    private final File configFile;

    public ConfigManager ( final Maintenance instance ) {

        this.instance = instance;
        this.configFile = new File(this.instance.getDataFolder(), "config.yml");
    }

    public Configuration loadConfig ( ) throws IOException {

        if ( !instance.getDataFolder().exists() ) {

            instance.getDataFolder().mkdir();
        }

        // The bundled defaults are copied only when the file is missing, so an existing file, even
        // an edited one, is never overwritten here.
        if ( !configFile.exists() ) {

            configFile.createNewFile();
            loadDefaultConfig();
        }

        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    }

    private InputStream getResourceAsStream ( final String name ) {

        return this.instance.getClass().getClassLoader().getResourceAsStream(name);
    }

    private void loadDefaultConfig ( ) throws FileNotFoundException, IOException {

        // try-with-resources closes both streams, even when the copy throws.
        try ( final InputStream inputStream = getResourceAsStream("config.yml");
              final OutputStream outputStream = new FileOutputStream( configFile ) ) {

            ByteStreams.copy(inputStream, outputStream);
        }
    }

    public void saveConfig ( final Configuration configuration ) throws IOException {

        // Replaces the file content with the given Configuration written as YAML.
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, configFile);
    }
}
