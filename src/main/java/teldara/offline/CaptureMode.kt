/*
 * Street captures go through GPS checks; entrance captures carry no position.
 */
package teldara.offline

enum class CaptureMode { STREET, ENTRANCE }
