// Stand-in for the game's API type com.fs.starfarer.api.combat.StatBonus: only the members the mod calls.
package com.fs.starfarer.api.combat;

public class StatBonus {
    private final java.util.Map<String, Float> flat = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Float> percent = new java.util.LinkedHashMap<>();

    public void modifyFlat(String source, float value) {
        flat.put(source, value);
    }

    public void modifyPercent(String source, float value) {
        percent.put(source, value);
    }

    public float computeEffective(float baseValue) {
        float flatMod = 0f, percentMod = 0f;
        for (float v : flat.values()) flatMod += v;
        for (float v : percent.values()) percentMod += v;
        return baseValue + baseValue * percentMod / 100f + flatMod;
    }
}
