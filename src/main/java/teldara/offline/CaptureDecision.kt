/*
 * Whether a capture is accepted and which Override it requires.
 */
package teldara.offline

data class CaptureDecision(val accepted: Boolean, val requiredOverride: Override)
