// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package net.minecraftforge.common.config

import java.io.File
import java.util.TreeMap

/**
 * Settings in a text file of Forge's layout: `category {`, `# comment`, `S:name=value`, `}`. A setting
 * the file lacks is added with its default and comment, which counts as a change.
 */
class Configuration(private val file: File) {
    private val read = HashMap<String, String>()
    /** Category, then name: type, value and comment of each setting asked for. */
    private val settings = TreeMap<String, TreeMap<String, Triple<String, String, String>>>()
    private var changed = false

    init {
        var category = ""
        if (file.exists()) file.forEachLine { raw ->
            val line = raw.trim()
            when {
                line.endsWith("{") -> category = line.removeSuffix("{").trim()
                line.length > 2 && line[1] == ':' && '=' in line ->
                    read["$category." + line.substring(2).substringBefore('=')] = line.substringAfter('=')
            }
        }
    }

    fun getString(name: String, category: String, default: String, comment: String) =
        get(name, category, "S", default, comment)

    fun getInt(name: String, category: String, default: Int, min: Int, max: Int, comment: String) =
        (get(name, category, "I", default.toString(), comment).toIntOrNull() ?: default).coerceIn(min, max)

    fun hasChanged() = changed

    fun save() {
        file.parentFile?.mkdirs()
        file.writeText(settings.entries.joinToString("\n") { (category, entries) ->
            entries.entries.joinToString("\n", "$category {\n", "}\n") { (name, setting) ->
                "    # ${setting.third}\n    ${setting.first}:$name=${setting.second}\n"
            }
        })
        changed = false
    }

    private fun get(name: String, category: String, type: String, default: String, comment: String): String {
        val value = read["$category.$name"] ?: default.also { changed = true }
        settings.getOrPut(category) { TreeMap() }[name] = Triple(type, value, comment)
        return value
    }
}
