package net.caldetra.mea.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The app's JSON mappers: `gson` for the CMS's models (texts sent without HTML escaping), `defGson` with
 * Gson's defaults.
 */
object Mapper {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    val defGson: Gson = Gson()
}
