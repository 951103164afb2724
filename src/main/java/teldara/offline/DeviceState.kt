/*
 * Status values for active, suspended and revoked devices.
 */
package teldara.offline

enum class DeviceState { ACTIVE, SUSPENDED, REVOKED }
