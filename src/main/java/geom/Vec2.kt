package geom

/** A point or offset on the ground plane (x, z); Vec2(v) has both components v. */
class Vec2(val x: Float, val y: Float = x) {
    fun components() = floatArrayOf(x, y)

    fun offset(d: Vec2) = Vec2(x + d.x, y + d.y)
}

/** A 3D vector (x, y, z) with its components in place. */
class Vec3 {
    private val v = FloatArray(3)

    fun values() = v
}
