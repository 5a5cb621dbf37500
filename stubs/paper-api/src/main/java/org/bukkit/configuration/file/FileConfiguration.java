// Stand-in for the Paper API: a plug-in's config.yml, read with SnakeYAML; top-level keys only.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration {
    private final Map<?, ?> values;

    private FileConfiguration(Map<?, ?> values) { this.values = values == null ? Map.of() : values; }

    /** An absent file gives an empty configuration. */
    public static FileConfiguration load(File file) throws IOException {
        if (!file.exists()) return new FileConfiguration(null);
        try (Reader reader = Files.newBufferedReader(file.toPath())) { return new FileConfiguration(new Yaml().load(reader)); }
    }

    public static FileConfiguration empty() { return new FileConfiguration(null); }

    /** Any scalar is given as text, so an unquoted number reads as its digits. */
    public String getString(String path, String fallback) {
        var value = values.get(path);
        return value == null ? fallback : value.toString();
    }

    public int getInt(String path, int fallback) { return values.get(path) instanceof Number number ? number.intValue() : fallback; }
    public boolean getBoolean(String path, boolean fallback) { return values.get(path) instanceof Boolean value ? value : fallback; }
}
