package model

/** A character's actor: its name, size, walk speed and place on the ground (x, z). */
class CharacterModel(
    val name: String,
    val scale: Float = 1f,
    val walkSpeed: Float = 40f,
    val inPlace: Boolean = false,
    val log: Boolean = true
) {
    var x = 0f
    var z = 0f

    fun setWorldX(v: Float) { x = v }

    fun setWorldZ(v: Float) { z = v }
}
