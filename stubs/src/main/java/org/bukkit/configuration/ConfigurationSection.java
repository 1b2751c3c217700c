// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Nested maps addressed by dotted paths; values missing here may come from the defaults. */
public class ConfigurationSection {
    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    /**
     * The deep flag is ignored: only this level's own keys come back, never the nested dotted
     * paths Bukkit lists for true.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    public Object get(String path, Object def) {
        Object value = map;
        for (String part : path.split("\\.")) value = value instanceof Map<?, ?> m ? m.get(part) : null;
        return value == null ? def : value;
    }

    public Object get(String path) { return get(path, defaults == null ? null : defaults.get(path)); }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> m = map;
        for (int i = 0; i < parts.length - 1; i++) {
            m = (Map<String, Object>) m.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
        }
        if (value == null) m.remove(parts[parts.length - 1]);
        else m.put(parts[parts.length - 1], value);
    }

    public String getString(String path) { return text(get(path)); }
    public String getString(String path, String def) { return text(get(path, def)); }

    private static String text(Object v) { return v == null ? null : v.toString(); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list.stream().filter(o -> o != null).map(Object::toString).toList();
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m,
                defaults == null ? null : defaults.getConfigurationSection(path)) : null;
    }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public Options options() { return new Options(); }

    public final class Options {
        /** With true, every default missing here is copied in now. */
        public Options copyDefaults(boolean value) {
            // Copies missing defaults once, at this call, and false does nothing; Bukkit instead
            // keeps a flag that brings in defaults, including later ones, when the configuration
            // is saved.
            if (value && defaults != null) copyMissing(defaults.map, map);
            return this;
        }
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
        from.forEach((k, v) -> {
            Object have = to.get(k);
            if (have == null) to.put(k, v instanceof Map<?, ?> ? copyOf((Map<String, Object>) v) : v);
            else if (have instanceof Map<?, ?> h && v instanceof Map<?, ?>) copyMissing((Map<String, Object>) v, (Map<String, Object>) h);
        });
    }

    private static Map<String, Object> copyOf(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        copyMissing(m, out);
        return out;
    }
}
