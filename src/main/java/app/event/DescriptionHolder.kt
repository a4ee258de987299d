/*
 * Holds one read-only description String; equality is by instance identity.
 */
package app.event

class DescriptionHolder(val des: String)
