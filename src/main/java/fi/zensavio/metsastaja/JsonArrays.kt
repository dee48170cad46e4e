/*
 * Lists a JSONArray's object elements, skipping other kinds, or all its elements as strings.
 */
package fi.zensavio.metsastaja

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray.strings(): List<String> = (0 until length()).map(this::getString)
