/* Stand-in for LunaLib (lunalib.backend.scripts.CombatHandler): only the members the mod calls (the cooldown property). */
package lunalib.backend.scripts;

import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;

public class CombatHandler implements EveryFrameCombatPlugin {
    private float cooldown;

    public float getCooldown() { return cooldown; }
    public void setCooldown(float cooldown) { this.cooldown = cooldown; }
}
