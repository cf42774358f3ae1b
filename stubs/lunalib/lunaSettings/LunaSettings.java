/* Stand-in for LunaLib (lunalib.lunaSettings.LunaSettings): only the members the mod calls, plus
 * load/set helpers for the host example. An in-memory store: modId -> (fieldID -> value string),
 * filled from a mod's data/config/LunaSettings.csv (columns fieldID,fieldName,fieldType,defaultValue,...). A value saved in
 * LunaLib's common file LunaSettings/<modId>.json takes precedence, as in LunaLib; set also saves there when that file exists. */
package lunalib.lunaSettings;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.SettingsAPI;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LunaSettings {
    private static final Map<String, Map<String, String>> VALUES = new LinkedHashMap<>();
    private static final List<LunaSettingsListener> LISTENERS = new CopyOnWriteArrayList<>();

    private LunaSettings() { }

    // ---- calls the mod makes ----

    public static String getString(String modID, String fieldID) {
        JSONObject saved = saved(modID);
        if (saved != null && saved.has(fieldID)) return saved.optString(fieldID);
        synchronized (VALUES) {
            Map<String, String> mod = VALUES.get(modID);
            return mod == null ? null : mod.get(fieldID);
        }
    }

    public static Boolean getBoolean(String modID, String fieldID) {
        String v = getString(modID, fieldID);
        if (v == null) return null;
        String t = v.trim();
        if (t.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (t.equalsIgnoreCase("false")) return Boolean.FALSE;
        return null;
    }

    public static Integer getInt(String modID, String fieldID) {
        String v = getString(modID, fieldID);
        if (v == null) return null;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    public static void addSettingsListener(LunaSettingsListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    // ---- helpers for the host example (not called by the mod) ----

    /** Loads defaults from a LunaSettings.csv file; rows without a fieldID or of type Header/Text are skipped. */
    public static void load(String modID, Path csv) throws IOException {
        try (Reader r = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            load(modID, r);
        }
    }

    /** Loads defaults from LunaSettings.csv content: reads the fieldID, fieldType and defaultValue columns. */
    public static void load(String modID, Reader csv) throws IOException {
        List<List<String>> rows = parseCsv(csv);
        if (rows.isEmpty()) return;
        List<String> header = rows.get(0);
        int idCol = indexOf(header, "fieldID");
        int typeCol = indexOf(header, "fieldType");
        int defCol = indexOf(header, "defaultValue");
        if (idCol < 0 || defCol < 0) throw new IOException("LunaSettings.csv lacks fieldID/defaultValue columns");
        synchronized (VALUES) {
            Map<String, String> values = VALUES.computeIfAbsent(modID, k -> new LinkedHashMap<>());
            for (int i = 1; i < rows.size(); i++) {
                List<String> row = rows.get(i);
                String id = cell(row, idCol).trim();
                if (id.isEmpty() || id.startsWith("#")) continue;
                String type = typeCol < 0 ? "" : cell(row, typeCol).trim();
                if (type.equalsIgnoreCase("Header") || type.equalsIgnoreCase("Text")) continue;
                values.put(id, cell(row, defCol));
            }
        }
    }

    /** Stores a value (null removes it) and notifies every listener with the mod id. */
    public static void set(String modID, String fieldID, Object value) {
        synchronized (VALUES) {
            Map<String, String> mod = VALUES.computeIfAbsent(modID, k -> new LinkedHashMap<>());
            if (value == null) mod.remove(fieldID); else mod.put(fieldID, String.valueOf(value));
        }
        JSONObject saved = saved(modID);
        if (saved != null) {
            try {
                Global.getSettings().writeJSONToCommon(file(modID), saved.put(fieldID, value), true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        notifyListeners(modID);
    }

    private static String file(String modID) { return "LunaSettings/" + modID + ".json"; }

    /** The values saved in LunaLib's common file for the mod, or null without the file. */
    private static JSONObject saved(String modID) {
        try {
            SettingsAPI settings = Global.getSettings();
            return settings != null && settings.fileExistsInCommon(file(modID)) ? settings.readJSONFromCommon(file(modID), true) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void notifyListeners(String modID) {
        for (LunaSettingsListener l : LISTENERS) l.settingsChanged(modID);
    }

    /** Drops all values and listeners (for tests). */
    public static void reset() {
        synchronized (VALUES) {
            VALUES.clear();
        }
        LISTENERS.clear();
    }

    private static int indexOf(List<String> header, String name) {
        for (int i = 0; i < header.size(); i++) if (header.get(i).trim().equalsIgnoreCase(name)) return i;
        return -1;
    }

    private static String cell(List<String> row, int i) {
        return i >= 0 && i < row.size() ? row.get(i) : "";
    }

    /** RFC-4180 style: quoted cells may contain commas, doubled quotes and line breaks. */
    static List<List<String>> parseCsv(Reader in) throws IOException {
        BufferedReader r = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        int c;
        while ((c = r.read()) != -1) {
            char ch = (char) c;
            if (ch == '\uFEFF' && rows.isEmpty() && row.isEmpty() && cur.length() == 0) continue;
            any = true;
            if (quoted) {
                if (ch == '"') {
                    r.mark(1);
                    int n = r.read();
                    if (n == '"') cur.append('"');
                    else { quoted = false; if (n != -1) r.reset(); }
                } else cur.append(ch);
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                row.add(cur.toString()); cur.setLength(0);
            } else if (ch == '\n' || ch == '\r') {
                if (ch == '\r') { r.mark(1); if (r.read() != '\n') r.reset(); }
                row.add(cur.toString()); cur.setLength(0);
                if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
                row = new ArrayList<>();
                any = false;
            } else cur.append(ch);
        }
        if (any) {
            row.add(cur.toString());
            if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
        }
        return rows;
    }
}
