/*
 * Exposes Math.E and Math.PI as compile-time constants in the multifile MathKt facade.
 */
@file:JvmName("MathKt")
@file:JvmMultifileClass

package app.math

const val E: Double = Math.E

const val PI: Double = Math.PI
