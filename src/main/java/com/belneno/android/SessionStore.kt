/*
 * Persists the session list as one JSON array in private shared preferences and reads it back.
 * save writes only the connection fields, with no passwords or connected state. load rebuilds
 * sessions from that array.
 */
package com.belneno.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("belneno_sessions", Context.MODE_PRIVATE)

    fun load(): List<SshSession> {
        // If nothing has been saved yet, load returns an empty list.
        val raw = preferences.getString(KEY_SESSIONS, null) ?: return emptyList()
        // Any parse error, such as a missing name, host or user in one item, discards the whole
        // stored list rather than skipping that item.
        return runCatching {
            val array = JSONArray(raw)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Loaded sessions always start disconnected, and absent optional fields fall
                    // back to port 22 and the All sessions group.
                    add(
                        SshSession(
                            name = item.getString("name"),
                            host = item.getString("host"),
                            user = item.getString("user"),
                            port = item.optString("port", "22"),
                            group = item.optString("group", "All sessions"),
                            connected = false,
                            privateKeyUri = item.optString("privateKeyUri", null),
                            bastionHost = item.optString("bastionHost", null),
                            bastionUser = item.optString("bastionUser", null),
                            bastionPort = item.optString("bastionPort", "22"),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(sessions: List<SshSession>) {
        val array = JSONArray()
        sessions.forEach { session ->
            array.put(
                JSONObject()
                    .put("name", session.name)
                    .put("host", session.host)
                    .put("user", session.user)
                    .put("port", session.port)
                    .put("group", session.group)
                    .put("privateKeyUri", session.privateKeyUri)
                    .put("bastionHost", session.bastionHost)
                    .put("bastionUser", session.bastionUser)
                    .put("bastionPort", session.bastionPort)
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // replacing the whole previous list.
        preferences.edit().putString(KEY_SESSIONS, array.toString()).apply()
    }

    private companion object {
        const val KEY_SESSIONS = "sessions"
    }
}
