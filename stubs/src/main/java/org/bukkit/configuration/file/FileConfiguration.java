// Stand-in for the Paper server API: a flat YAML configuration over the defaults from the plugin jar.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    /** Reads YAML text; an empty text gives no values. */
    public static Map<String, Object> parse(String text) {
        Map<String, Object> map = new Yaml().load(text);
        return map == null ? new LinkedHashMap<>() : map;
    }

    public void setDefaults(Map<String, Object> map) { defaults.putAll(map); }

    public void setValues(Map<String, Object> map) { values.putAll(map); }

    /** The value set under the key, else its default, else null. */
    public Object get(String key) { return values.containsKey(key) ? values.get(key) : defaults.get(key); }

    /** A null value removes the key. */
    public void set(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public void save(Path file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }
}
