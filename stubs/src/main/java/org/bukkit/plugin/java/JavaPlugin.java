// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.configuration.file.*;

public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private URLClassLoader jar;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    public final void init(Server server, PluginMeta meta, File dataFolder, URLClassLoader jar) {
        this.server = server; this.meta = meta; this.dataFolder = dataFolder; this.jar = jar; logger = standin.StandInServer.logger(meta.getName());
    }
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
    public void onEnable() {}
    public void onDisable() {}
    public String getName() { return meta.getName(); }
    public PluginMeta getPluginMeta() { return meta; }
    public boolean isEnabled() { return enabled; }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    /**
     * Returns a new manager on each call, where Paper keeps one per plugin.
     */
    public LifecycleEventManager getLifecycleManager() { return new LifecycleEventManager(); }

    public InputStream getResource(String name) {
        try { URL url = jar == null ? null : jar.findResource(name); return url == null ? null : url.openStream(); } catch (IOException e) { return null; }
    }
    public void saveResource(String name, boolean replace) {
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            File out = new File(dataFolder, name);
            // Skips an existing file silently, where Bukkit logs a warning in this case.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + name, e);
        }
    }
    public void saveDefaultConfig() { if (!configFile().exists()) saveResource("config.yml", false); }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        InputStream in = getResource("config.yml");
        if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)));
    }
    public void saveConfig() {
        try { getConfig().save(configFile()); } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml", e); }
    }
    private File configFile() { return new File(dataFolder, "config.yml"); }
}
