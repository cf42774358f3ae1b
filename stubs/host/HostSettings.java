// The host example's settings (SettingsAPI): files from the classpath or the working directory, common storage in a temp dir, a 1920x1080 screen and the specs of specs.csv.
package host;

import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.util.Misc;
import org.json.JSONObject;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class HostSettings implements SettingsAPI {
    private final HostSpecs specs;
    private final Path common;

    public HostSettings(HostSpecs specs) throws IOException {
        this.specs = specs;
        // A fresh temp directory for each instance, so common storage starts empty at every run,
        // unlike the game's common folder, which keeps its files between runs.
        common = Files.createTempDirectory("host-common");
    }

    public CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin) { return new BasePanel(width, height, plugin); }
    /**
     * Fixed at 1920x1080 with a scale of 1, whatever the real display is, where the game reports
     * its actual screen.
     */
    public float getScreenWidth() { return 1920f; }
    public float getScreenHeight() { return 1080f; }
    public int getScreenWidthPixels() { return 1920; }
    public int getScreenHeightPixels() { return 1080; }
    public float getScreenScaleMult() { return 1f; }
    public Color getBasePlayerColor() { return Misc.getBasePlayerColor(); }
    /** There is no settings.json or sprite table here. */
    public String getString(String key) { return null; }
    public String getSpriteName(String category, String id) { return null; }
    /**
     * Only reads the bytes, so a missing file still throws FileNotFoundException, but no texture
     * or font is created the way the game would create one.
     */
    public void loadTexture(String path) throws IOException { read(path); }
    public void loadFont(String path) throws IOException { read(path); }
    /**
     * The modId is ignored here; the path alone picks the file.
     */
    public String loadText(String path, String modId) throws IOException { return new String(read(path), StandardCharsets.UTF_8); }
    public JSONObject loadJSON(String path, String modId) throws IOException { return new JSONObject(loadText(path, modId)); }
    public boolean fileExistsInCommon(String name) { return Files.exists(common.resolve(name)); }
    /**
     * The withMods flag is ignored, so reads and writes always go to the same temp directory.
     */
    public JSONObject readJSONFromCommon(String name, boolean withMods) throws IOException { return new JSONObject(Files.readString(common.resolve(name))); }
    public void writeJSONToCommon(String name, JSONObject json, boolean withMods) throws IOException {
        Files.createDirectories(common.resolve(name).getParent());
        Files.writeString(common.resolve(name), json.toString(2));
    }
    public List<WeaponSpecAPI> getAllWeaponSpecs() { return specs.weapons; }
    public List<HullModSpecAPI> getAllHullModSpecs() { return specs.hullMods; }

    /** A resource on the classpath, else a file under the working directory. */
    private static byte[] read(String path) throws IOException {
        if (path == null) throw new FileNotFoundException("null");
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) return in.readAllBytes();
        }
        if (!Files.exists(Path.of(path))) throw new FileNotFoundException(path);
        return Files.readAllBytes(Path.of(path));
    }
}
