/*
 * Builds test doubles with java.lang.reflect.Proxy. fake answers an interface's getters from a
 * name-to-value map. installSettings puts a SettingsAPI proxy into Global, so code under test
 * reads screen size, files, weapon specs and common storage from it.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.SettingsAPI
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.ui.BasePanel
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Proxy

/**
 * A game interface whose getters answer from [values] by property name ("name" serves getName and
 * isName); any other call returns the zero of its type.
 */
inline fun <reified T> fake(vararg values: Pair<String, Any?>): T = fake(T::class.java, values.toMap())

/**
 * Strips "get" and then "is" and lowercases the first letter, so getMaxRange looks up "maxRange"
 * and isBeam looks up "beam".
 */
fun <T> fake(type: Class<T>, values: Map<String, Any?>): T = type.cast(
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, _ ->
        val property = method.name.removePrefix("get").removePrefix("is").replaceFirstChar(Char::lowercase)
        when {
            // An exact method name is checked before the property name. That is how "getAIHints"
            // is supplied, since its property form would be "aIHints".
            method.name in values -> values[method.name]
            property in values -> values[property]
            // equals always answers false, so a fake is unequal even to itself. toString uses the
            // "id" value when one is given.
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> false
            method.name == "toString" -> values["id"]?.toString() ?: type.simpleName
            else -> when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        }
    }
)

/** Settings holding [weapons] and reading the mod's data files from the working directory, with common storage in memory. */
fun installSettings(common: MutableMap<String, String> = mutableMapOf(), weapons: List<Any> = emptyList()): MutableMap<String, String> {
    // Paths are read relative to the working directory. writeJSONToCommon stores the JSON text
    // under its name and returns null. readJSONFromCommon uses getValue, so an unwritten name
    // throws.
    Global.setSettings(Proxy.newProxyInstance(SettingsAPI::class.java.classLoader, arrayOf(SettingsAPI::class.java)) { _, method, args ->
        when (method.name) {
            "getScreenWidth" -> 1920f
            "getScreenHeight" -> 1080f
            "loadText" -> File(args[0] as String).readText()
            "loadJSON" -> JSONObject(File(args[0] as String).readText())
            "fileExistsInCommon" -> args[0] in common
            "readJSONFromCommon" -> JSONObject(common.getValue(args[0] as String))
            "writeJSONToCommon" -> common.put(args[0] as String, args[1].toString()).let { null }
            "createCustom" -> BasePanel(args[0] as Float, args[1] as Float, args[2] as CustomUIPanelPlugin?)
            "getAllHullModSpecs" -> emptyList<Any>()
            "getAllWeaponSpecs" -> weapons
            else -> if (method.returnType == Integer.TYPE) 0 else if (method.returnType == java.lang.Float.TYPE) 0f else null
        }
    } as SettingsAPI)
    // Returning the map lets a test inspect what was written to common storage.
    return common
}
