/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): a YAML file of settings, read with SnakeYAML.
 */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class FileConfiguration implements ConfigurationSection {
    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    /** Reads the file; a missing or empty file holds nothing. */
    public static FileConfiguration load(File file) {
        if (!file.isFile()) {
            return new FileConfiguration(Map.of());
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(in);
            return new FileConfiguration(data instanceof Map ? (Map<?, ?>) data : Map.of());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    public Object get(String path) {
        Object at = root;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map)) {
                return null;
            }
            at = ((Map<?, ?>) at).get(part);
        }
        return at;
    }

    public boolean getBoolean(String path, boolean otherwise) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : otherwise;
    }
}
