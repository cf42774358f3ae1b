// The host example's hull-mod spec (HullModSpecAPI), built from a row of specs.csv; a `hidden` tag hides it.
package host;

import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;

import java.util.Set;

public class HostHullModSpec implements HullModSpecAPI {
    private final String id;
    private final String name;
    private final String manufacturer;
    private final ModSpecAPI sourceMod;
    private final Set<String> uiTags;
    private final Set<String> tags;

    public HostHullModSpec(String id, String name, String manufacturer, ModSpecAPI sourceMod, Set<String> uiTags, Set<String> tags) {
        this.id = id;
        this.name = name;
        this.manufacturer = manufacturer;
        this.sourceMod = sourceMod;
        this.uiTags = uiTags;
        this.tags = tags;
    }

    public String getId() { return id; }
    public String getDisplayName() { return name; }
    public boolean isHidden() { return tags.contains("hidden"); }
    public String getManufacturer() { return manufacturer; }
    public Set<String> getTags() { return tags; }
    public Set<String> getUiTags() { return uiTags; }
    public ModSpecAPI getSourceMod() { return sourceMod; }
    public String toString() { return id; }
}
