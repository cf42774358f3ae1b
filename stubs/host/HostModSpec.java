// The host example's mod spec (ModSpecAPI): a mod's id and name, as the game reads them from mod_info.json.
package host;

import com.fs.starfarer.api.ModSpecAPI;

public class HostModSpec implements ModSpecAPI {
    private final String id;
    private final String name;

    public HostModSpec(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
}
