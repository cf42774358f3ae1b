// Stand-in for the game's API type com.fs.starfarer.api.combat.MutableStat: only the members the mod calls.
package com.fs.starfarer.api.combat;

public class MutableStat {
    private final float base;
    private final java.util.Map<String, Float> flat = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Float> percent = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Float> mult = new java.util.LinkedHashMap<>();

    public MutableStat(float base) {
        this.base = base;
    }

    public void modifyFlat(String source, float value) {
        flat.put(source, value);
    }

    public void modifyPercent(String source, float value) {
        percent.put(source, value);
    }

    public void modifyMult(String source, float value) {
        mult.put(source, value);
    }

    public float getModifiedValue() {
        float flatMod = 0f, percentMod = 0f, multMod = 1f;
        for (float v : flat.values()) flatMod += v;
        for (float v : percent.values()) percentMod += v;
        for (float v : mult.values()) multMod *= v;
        return (base + base * percentMod / 100f + flatMod) * multMod;
    }

    public float getFlatMod() {
        float sum = 0f;
        for (float v : flat.values()) sum += v;
        return sum;
    }

    public float getPercentMod() {
        float sum = 0f;
        for (float v : percent.values()) sum += v;
        return sum;
    }

    public float getMult() {
        float product = 1f;
        for (float v : mult.values()) product *= v;
        return product;
    }
}
