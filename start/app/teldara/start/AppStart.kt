/*
 * The start: runs MainActivity under Robolectric with the stand-ins and reads lines from the file
 * named by -Dstart.input (see README). A line is a channel call as the Dart side makes it,
 * `method {json arguments}`, or an event from Android, the device or the server's operator,
 * starting with `!`. Each reply and each call into Dart is printed.
 */
package app.teldara.start

import android.Manifest
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    // Calls whose answer waits for the user (the document picker).
    private val waiting = ArrayDeque<Pair<String, () -> AppHost.Reply?>>()

    @Test
    fun run() {
        val input = File(System.getProperty("start.input") ?: error("give -Dstart.input=FILE"))
        AppHost().launch().use { host ->
            // Lines are read as they arrive, so a named pipe works and a later line can use an earlier answer.
            input.bufferedReader().useLines { lines ->
                for (line in lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                    println("> $line")
                    val answer = try { if (line.startsWith("!")) event(host, line.drop(1).split(Regex("\\s+"))) else call(host, line) }
                        catch (error: Exception) { "failed: ${error.message}" }
                    answer?.let { println("< $it") }
                }
            }
        }
    }

    private fun call(host: AppHost, line: String): Any {
        val method = line.substringBefore(' ')
        val arguments = line.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { plain(JSONObject(it)) as Map<*, *> }
        @Suppress("UNCHECKED_CAST")
        val reply = host.send(method, arguments as Map<String, Any?>?)
        return host.await(userMayAnswer = true) { reply() } ?: "waiting for the user".also { waiting += method to reply }
    }

    private fun event(host: AppHost, words: List<String>): Any? = when (words[0]) {
        "grant", "deny" -> {
            val permissions = words.drop(1).flatMap { permissionsOf(it) }.toTypedArray()
            if (words[0] == "grant") host.grant(*permissions) else host.deny(*permissions)
            null
        }
        "fix" -> host.fix(words[1].toDouble(), words[2].toDouble(), words[3].toFloat()).let { null }
        "wait" -> host.advance(words[1].toLong()).let { null }
        "volume" -> "dart calls ${host.volumeKey()}"
        "screen-off" -> host.screenOff().let { null }
        "keyguard" -> host.keyguard(words[1] == "on").let { null }
        "background" -> host.background().let { null }
        "foreground" -> host.foreground().let { null }
        "camera-view" -> (if (words.getOrNull(1) == "off") host.hideCamera() else host.showCamera()).let { null }
        // The call that waited for the picker answers once the app has done the user's choice.
        "pick" -> host.pick(words.getOrNull(1)?.takeIf { it != "cancel" }?.let(::File))
            .let { waiting.removeFirstOrNull()?.let { (method, reply) -> "$method: ${host.await { reply() }}" } }
        "gps-pause" -> host.tapGpsPause().let { null }
        "work" -> "ran ${host.runWork()} background jobs"
        "server" -> operator(host, words.drop(1))
        else -> error("unknown event ${words[0]}")
    }

    // The stand-in server's operator.
    private fun operator(host: AppHost, words: List<String>): Any? = when (words[0]) {
        "invite" -> host.server.addInvitation(words[1], words.drop(2).joinToString(" ").ifEmpty { words[1] }).let { null }
        "account" -> host.server.addAccount(words[1], words[2], words.getOrNull(3)?.toByteArray()).let { null }
        "totp" -> host.server.totp(words[1].toByteArray())
        "catalog" -> host.server.addCatalogEntry(JSONObject(words.drop(1).joinToString(" "))).let { null }
        "revoke" -> (words.getOrNull(1)?.let(::listOf) ?: host.server.devices.keys.toList()).forEach(host.server::revoke).let { null }
        "limit" -> host.server.limit(words[1].toLong()).let { null }
        "received" -> JSONObject().put("deliveries", JSONArray(host.server.deliveries.values.map { JSONObject().put("id", it.id).put("photos", it.photos.size).put("readyAt", it.readyAt) }))
            .put("events", host.server.events.size).put("syncReports", JSONArray(host.server.syncReports)).put("testReports", host.server.testReports.size)
        else -> error("unknown server action ${words[0]}")
    }

    private fun permissionsOf(name: String) = when (name) {
        "camera" -> listOf(Manifest.permission.CAMERA)
        "location" -> AppHost.LOCATION.toList()
        "notifications" -> listOf(Manifest.permission.POST_NOTIFICATIONS)
        else -> listOf(name)
    }

    // JSON as Dart's codec hands it over: maps, lists, strings, booleans, ints and doubles.
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
