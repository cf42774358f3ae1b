// The host example's spec lists, read from specs.csv (kind,id,name,manufacturer,mod,size,type,op,range,damage,tags,dps,hit,flux,hull,armor,speed,ammo,role,stock);
// a wing row names its fighter hull in the damage column and the weapons the fighter carries in the tags column; stock is where the player
// can get a weapon or wing (CARGO, MARKET, BLACK_MARKET), as the game knows from cargo and markets.
package host;

import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HostSpecs {
    public final List<WeaponSpecAPI> weapons = new ArrayList<>();
    public final List<FighterWingSpecAPI> wings = new ArrayList<>();
    public final List<HullModSpecAPI> hullMods = new ArrayList<>();
    /** Weapon and wing ids to the places in their stock cell. */
    public final Map<String, Set<String>> stock = new HashMap<>();
    private final Map<String, ModSpecAPI> mods = new TreeMap<>();

    /** One spec per row; the mod column is "id:name", empty for the game's own specs; list cells are split at ';'. */
    public HostSpecs(Path csv) throws IOException {
        List<String> lines = Files.readAllLines(csv);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] c = Arrays.copyOf(line.split(",", -1), 20);
            ModSpecAPI mod = c[4].isEmpty() ? null
                    : mods.computeIfAbsent(c[4], k -> new HostModSpec(k.substring(0, k.indexOf(':')), k.substring(k.indexOf(':') + 1)));
            switch (c[0]) {
                case "weapon" -> weapons.add(new HostWeaponSpec(c[1], c[2], c[3], mod, c[5], c[6], Float.parseFloat(c[7]), Float.parseFloat(c[8]), c[9], list(c[10]),
                        Float.parseFloat(c[11]), Float.parseFloat(c[12]), Float.parseFloat(c[13]), c[17].isEmpty() ? 0 : Integer.parseInt(c[17]), c[18]));
                case "wing" -> wings.add(new HostWingSpec(c[1], c[2], mod, Integer.parseInt(c[5]), c[6], Float.parseFloat(c[7]), Float.parseFloat(c[8]),
                        c[9], c[3], Float.parseFloat(c[14]), Float.parseFloat(c[15]), Float.parseFloat(c[16]),
                        list(c[10]).stream().map(id -> weapons.stream().filter(w -> w.getWeaponId().equals(id)).findFirst().orElseThrow()).toList()));
                case "hullmod" -> hullMods.add(new HostHullModSpec(c[1], c[2], c[3], mod, list(c[6]), list(c[10])));
                default -> throw new IOException("Unknown kind " + c[0]);
            }
            if (c[19] != null) stock.put(c[1], list(c[19]));
        }
    }

    static Set<String> list(String cell) {
        Set<String> items = new LinkedHashSet<>();
        for (String item : cell.split(";")) if (!item.isBlank()) items.add(item.trim());
        return items;
    }
}
