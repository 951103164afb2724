/*
 * Only team workspaces have copies eligible for timed cleanup.
 */
package teldara.offline

enum class WorkspaceKind { TEAM, SOLO }
