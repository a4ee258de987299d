package app.math

/**
 * Each value is derived from the one above it, so the declaration order must stay. On doubles:
 * ULP_ONE = 2^-52, SQRT_ULP = 2^-26, SQRT_SQRT_ULP = 2^-13.
 */
object MathConstants {
    /**
     * The natural logarithm of 2.
     */
    @JvmField
    val LN2 = Math.log(2.0)

    /**
     * The value of the last bit for value 1.
     */
    @JvmField
    val ULP_ONE = Math.ulp(1.0)

    /**
     * The square root of [.ULP_ONE].
     */
    @JvmField
    val SQRT_ULP = Math.sqrt(ULP_ONE)

    /**
     * The square root of [.SQRT_ULP].
     */
    @JvmField
    val SQRT_SQRT_ULP = Math.sqrt(SQRT_ULP)

    /**
     * Reciprocal of [.SQRT_ULP]
     */
    @JvmField
    val INV_SQRT_ULP = 1.0 / SQRT_ULP

    /**
     * Reciprocal of [.SQRT_SQRT_ULP]
     */
    @JvmField
    val INV_SQRT_SQRT_ULP = 1.0 / SQRT_SQRT_ULP

}
