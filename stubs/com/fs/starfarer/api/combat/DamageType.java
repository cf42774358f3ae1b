/* Stand-in for the game's combat API (com.fs.starfarer.api.combat.DamageType): only the constants the mod uses, plus OTHER. */
package com.fs.starfarer.api.combat;

public enum DamageType { KINETIC, HIGH_EXPLOSIVE, ENERGY, FRAGMENTATION, OTHER }
