/*
 * Stores command snippets as one JSON array of name/command objects in a single preferences entry;
 * save replaces the whole list.
 */
package com.belneno.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SnippetStore(context: Context) {
    private val preferences = context.getSharedPreferences("belneno_snippets", Context.MODE_PRIVATE)

    fun load(): List<CommandSnippet> {
        val raw = preferences.getString(KEY, null) ?: return emptyList()
        // A missing entry, malformed JSON or an object lacking either field gives an empty list,
        // never a partial one.
        return runCatching {
            val array = JSONArray(raw)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        CommandSnippet(
                            name = item.getString("name"),
                            command = item.getString("command")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(items: List<CommandSnippet>) {
        val array = JSONArray()
        items.forEach { snippet ->
            array.put(
                JSONObject()
                    .put("name", snippet.name)
                    .put("command", snippet.command)
            )
        }
        // apply writes in the background, so this returns before the data reaches disk.
        preferences.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val KEY = "snippets"
    }
}
