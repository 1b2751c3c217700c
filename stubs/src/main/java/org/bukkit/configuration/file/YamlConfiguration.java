// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through snakeyaml; an ItemStack is written as its serialize() map under "==". */
public class YamlConfiguration extends ConfigurationSection {
    private static final String TYPE_KEY = "==";

    public YamlConfiguration() { super(new LinkedHashMap<>(), null); }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // Any read failure here quietly gives an empty configuration, while Bukkit logs
            // failures other than a missing file.
            return new YamlConfiguration();
        }
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // A parse error from snakeyaml propagates out of this method, whereas Bukkit logs invalid
        // YAML and returns an empty configuration.
        if (fromYaml(new Yaml().load(reader)) instanceof Map<?, ?> m) config.map.putAll((Map<String, Object>) m);
        return config;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toYaml(map));
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object o) {
        if (o instanceof Map<?, ?> m) {
            // Any map holding the "==" key becomes an ItemStack whatever class it names, whereas
            // Bukkit looks up the serializable class that the key names.
            if (m.containsKey(TYPE_KEY)) return ItemStack.deserialize((Map<String, Object>) m);
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), fromYaml(v)));
            return out;
        }
        if (o instanceof Collection<?> c) return c.stream().map(YamlConfiguration::fromYaml).toList();
        return o;
    }

    private static Object toYaml(Object o) {
        if (o instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(TYPE_KEY, ItemStack.class.getName());
            out.putAll(item.serialize());
            return out;
        }
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), toYaml(v)));
            return out;
        }
        if (o instanceof Object[] a) return toYaml(Arrays.asList(a));
        if (o instanceof Collection<?> c) return c.stream().map(YamlConfiguration::toYaml).toList();
        return o;
    }
}
