/*
 * Marks whether a decision bypassed the distance rule, as manual points do.
 */
package teldara.offline

enum class Override { NONE, DISTANCE_RULE }
