/*
 * Checks that a file parses as YAML. On failure it passes the first line of the error, translated,
 * to the caller's sink and returns false.
 */
package alnoria.safesync;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class ConfigValidator {
    static boolean validateFile(File file, Consumer<String> errorSink) {
        // A missing path or a directory passes without being read.
        if (!file.isFile()) {
            return true;
        }
        try {
            new YamlConfiguration().load(file);
            return true;
        } catch (IOException | InvalidConfigurationException e) {
            // String.valueOf turns a null message into "null", and only the first line of a
            // multi-line message is kept.
            String detail = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
            errorSink.accept(Messages.translate("config.yaml-error", detail));
            return false;
        }
    }

}
