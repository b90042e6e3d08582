package app.fitness

import geom.Vec2
import model.CharacterModel
import util.Debug
import util.Logger

/** Does the landscape engine's part: a scene ticks one fitness character until it has left. Args: variant, outfit. */
fun main(args: Array<String>) {
    Debug.enabled = true
    Logger.verbose = true
    val places = mapOf(1 to Vec2(0f, 40f), 2 to Vec2(400f, 40f), 8 to Vec2(150f, 20f), 9 to Vec2(200f, 20f))
    val scene = Scene(places)
    val mood = Mood(Mood.MoodType.valueOf(args.getOrElse(1) { "HEADBAND" }), true)
    val c = FitnessCharacter(scene, CharacterModel("fit"), args.getOrElse(0) { "1" }.toInt(), mood)
    c.initialize()
    while (c in scene.characters) scene.update(16)
}
