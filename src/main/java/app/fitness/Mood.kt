package app.fitness

/** What a character wears today, and whether it adds the extra step on its way in. */
class Mood(private val outfit: MoodType = MoodType.NONE, private val extraStep: Boolean = false) {
    enum class MoodType { NONE, NAKED, HEADBAND, WINTER_HAT }

    fun getOutfit() = outfit

    fun hasExtraStep() = extraStep
}
