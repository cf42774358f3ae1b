/*
 * Bundles one weapon's title, semantics, detail sections, custom-behavior flag and annotations,
 * which default to empty.
 */
package calvavo

internal data class WeaponDetailSnapshot(
    val weaponId: String,
    val title: String,
    val semantics: WeaponSemantics,
    val sections: List<WeaponDetailSection>,
    val customBehavior: Boolean,
    val annotations: List<DetailAnnotation> = emptyList()
)
