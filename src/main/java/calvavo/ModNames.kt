package calvavo

fun primaryModName(fullName: String): String {
    val separators = listOf(" [", " (", " （", " 【")
    // Takes the earliest separator after position zero, so "Foo (X) [Y]" cuts at 3, giving "Foo".
    val cut = separators.map { fullName.indexOf(it) }.filter { it > 0 }.minOrNull()
    return if (cut != null) {
        fullName.substring(0, cut).trim()
    } else {
        fullName.trim()
    }
}
