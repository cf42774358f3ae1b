/*
 * Orders strings case-insensitively by comparing their lowercase forms.
 */
package calvavo

class HullModSourceNameComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = a.lowercase().compareTo(b.lowercase())
}
