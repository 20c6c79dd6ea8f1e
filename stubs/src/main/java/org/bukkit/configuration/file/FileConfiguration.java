// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import org.bukkit.configuration.*;

public abstract class FileConfiguration extends Configuration {
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString());
    }
    public void load(File file) throws IOException, InvalidConfigurationException { loadFromString(Files.readString(file.toPath())); }
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
