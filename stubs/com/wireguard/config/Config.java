/*
 * Stand-in for the WireGuard library's Config (the library is not served here). It really parses
 * wg-quick text, one [Interface] and its [Peer] sections of "Key = Value" lines with # comments,
 * and rejects what a WireGuard parser rejects.
 */
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Config {
    private static final Map<String, Set<String>> KEYS = Map.of(
            "interface", Set.of("privatekey", "address", "dns", "mtu", "listenport",
                    "excludedapplications", "includedapplications"),
            "peer", Set.of("publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive"));
    private static final Set<String> BASE64_KEYS = Set.of("privatekey", "publickey", "presharedkey");
    private static final Pattern ENDPOINT = Pattern.compile("(\\[[^\\]]+\\]|[^:\\[\\]\\s]+):(\\d{1,5})");

    /** Section name (lower case) and its keys (lower case) with their values, in file order. */
    private final List<Map.Entry<String, Map<String, String>>> sections = new ArrayList<>();

    private Config() {
    }

    /**
     * Bad input throws IllegalArgumentException in this stub, whereas the WireGuard library's
     * Config.parse throws its checked BadConfigException.
     */
    public static Config parse(InputStream stream) throws IOException {
        Config config = new Config();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                if (!KEYS.containsKey(name)) throw new IllegalArgumentException("unknown section " + line);
                section = new LinkedHashMap<>();
                config.sections.add(Map.entry(name, section));
                continue;
            }
            if (section == null) throw new IllegalArgumentException("line outside a section: " + line);
            int eq = line.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("not a Key = Value line: " + line);
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            String sectionName = config.sections.get(config.sections.size() - 1).getKey();
            if (!KEYS.get(sectionName).contains(key)) throw new IllegalArgumentException("unknown key " + line);
            if (BASE64_KEYS.contains(key) && !isKey(value)) throw new IllegalArgumentException("bad key " + line);
            if (key.equals("endpoint") && !isEndpoint(value)) throw new IllegalArgumentException("bad endpoint " + line);
            section.put(key, value);
        }
        if (config.get("Interface", "PrivateKey") == null) throw new IllegalArgumentException("no Interface PrivateKey");
        for (Map.Entry<String, Map<String, String>> s : config.sections) {
            if (s.getKey().equals("peer") && !s.getValue().containsKey("publickey")) {
                throw new IllegalArgumentException("a Peer without PublicKey");
            }
        }
        return config;
    }

    /** The value of key in the first section of that name, or null. */
    public String get(String section, String key) {
        // The library's Config has no such string lookup; it offers typed getInterface() and
        // getPeers() instead.
        for (Map.Entry<String, Map<String, String>> s : sections) {
            if (s.getKey().equalsIgnoreCase(section)) return s.getValue().get(key.toLowerCase(Locale.ROOT));
        }
        return null;
    }

    private static boolean isKey(String value) {
        try {
            return Base64.getDecoder().decode(value).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isEndpoint(String value) {
        Matcher m = ENDPOINT.matcher(value);
        return m.matches() && Integer.parseInt(m.group(2)) <= 65535;
    }
}
