/*
 * Reads the material catalog asset once, keeps the sorted film and print lists plus an id-to-stock
 * map, and answers the lookup questions the picker needs from that map. load must run before the
 * lookups mean anything: until then the map is empty, so isMonochrome and isPositive are false for
 * every id, canPrint is true for every pair (false == false), and edgeText falls back to the
 * upper-cased id when the id has no fixed code.
 */
package com.seldetix.android.engine

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * Material catalog loaded from the app assets: picker order, film grouping,
 * print compatibility and edge text.
 */
object StockCatalog {

    /**
     * filmGroups sends a stock to the positive group only under the label that equals its literal
     * check; any other label here collects every non-positive stock.
     */
    private val FILM_GROUP_ORDER = listOf("\u6b63\u7247", "\u8d1f\u7247")
    private val EDGE_TEXT_135 = mapOf(
        "kodak_gold_200" to "KODAK GB 200-7",
        "kodak_portra_800" to "KODAK PORTRA 800-3",
        "kodak_portra_800_push1" to "KODAK PORTRA 800-3",
        "kodak_portra_800_push2" to "KODAK PORTRA 800-3",
        "kodak_ultramax_400" to "KODAK GC 400",
        "kodak_ektachrome_100" to "KODAK E100",
        "fujifilm_c200" to "FUJI 200",
        "fujifilm_xtra_400" to "S-400",
        "fujifilm_pro_400h" to "PRO400H",
        "fujifilm_provia_100f" to "FUJI RDPIII",
        "fujifilm_velvia_100" to "RVP100",
        "kodak_vision3_50d" to "EASTMAN 5203",
        "kodak_vision3_250d" to "EASTMAN 5207",
        "kodak_vision3_200t" to "EASTMAN 5213",
        "kodak_vision3_500t" to "EASTMAN 5219",
        "cinestill_800t" to "CINESTILL 800T"
    )
    private val EDGE_TEXT_120 = mapOf(
        "kodak_gold_200" to "KODAK 200",
        "kodak_portra_800" to "KODAK PORTRA 800",
        "kodak_portra_800_push1" to "KODAK PORTRA 800",
        "kodak_portra_800_push2" to "KODAK PORTRA 800",
        "kodak_ultramax_400" to "KODAK GC 400",
        "kodak_ektachrome_100" to "KODAK E100",
        "fujifilm_c200" to "FUJI 200",
        "fujifilm_xtra_400" to "FUJI S-400",
        "fujifilm_pro_400h" to "FUJI PRO400H",
        "fujifilm_provia_100f" to "FUJI RDPIII",
        "fujifilm_velvia_100" to "FUJI RVP100",
        "kodak_vision3_50d" to "EASTMAN 5203",
        "kodak_vision3_250d" to "EASTMAN 5207",
        "kodak_vision3_200t" to "EASTMAN 5213",
        "kodak_vision3_500t" to "EASTMAN 5219",
        "cinestill_800t" to "CINESTILL 800T"
    )

    fun isMonochrome(id: String): Boolean = stocks[id]?.monochrome == true

    fun isPositive(id: String): Boolean = stocks[id]?.type == "positive"

    /** Whether the stock has no anti-halation layer. */
    fun hasNoAntihalation(id: String): Boolean = stocks[id]?.antihalation == "no"

    /**
     * A film can print on a paper only when both are monochrome or both are colour.
     */
    fun canPrint(film: String, paper: String): Boolean =
        isMonochrome(film) == isMonochrome(paper)

    /**
     * Edge code printed on the film. Stocks without a fixed code use their
     * name up to any '(' in upper case. [format] is "135" or "120"
     * (e.g. "120 Roll"); anything not starting with "120" yields the 135 wording.
     */
    fun edgeText(id: String, format: String = "135"): String {
        // Example: "kodak_gold_200" with "120 Roll" gives "KODAK 200"; with "135" it gives "KODAK
        // GB 200-7".
        val map = if (format.startsWith("120")) EDGE_TEXT_120 else EDGE_TEXT_135
        map[id]?.let { return it }
        // Example: an unmapped stock named "Foo 400 (Pushed)" yields "FOO 400"; an unknown id is
        // used as the name itself.
        val name = stocks[id]?.name ?: id
        return name.substringBefore('(').trim().uppercase(Locale.US)
    }

    /** Film-side picker groups: positives first, then negatives; empty groups are dropped. */
    fun filmGroups(films: List<Stock>): List<Pair<String, List<Stock>>> {
        // A linked map keeps the insertion order of FILM_GROUP_ORDER, so the returned pairs come
        // out in that order.
        val grouped = linkedMapOf<String, List<Stock>>()
        FILM_GROUP_ORDER.forEach { label ->
            val stocks = films.filter { stock ->
                if (label == "正片") stock.type == "positive" else stock.type != "positive"
            }
            if (stocks.isNotEmpty()) grouped[label] = stocks
        }
        return grouped.entries.map { it.key to it.value }
    }

    /**
     * Both fields are volatile so unsynchronized readers such as isMonochrome see the map once
     * load publishes it.
     */
    @Volatile private var catalog: Pair<List<Stock>, List<Stock>>? = null
    @Volatile private var stocks: Map<String, Stock> = emptyMap()

    @Synchronized
    fun load(context: Context): Pair<List<Stock>, List<Stock>> {
        // Only a finished load sets catalog, so a call that throws leaves it null and the next
        // call reads the asset again.
        catalog?.let { return it }
        val films = mutableListOf<Stock>()
        val prints = mutableListOf<Stock>()
        val text = context.assets.open("engine/material-catalog.json")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        val root = JSONObject(text)
        require(root.getInt("schema") == 1) { "Unsupported material catalog" }
        val materials = root.getJSONArray("materials")
        for (i in 0 until materials.length()) {
            val item = materials.getJSONObject(i)
            val stock = Stock(
                id = item.getString("id"),
                name = item.getString("name"),
                stage = item.getString("stage"),
                type = item.getString("type"),
                targetPrint = if (item.isNull("target_print")) null
                else item.optString("target_print"),
                monochrome = item.getBoolean("monochrome"),
                antihalation = item.optString("antihalation"),
                derivedFrom = if (item.isNull("derived_from")) null
                else item.getString("derived_from")
            )
            // Stocks whose stage is neither value are left out of both lists and the id map.
            when (stock.stage) {
                "filming" -> films += stock
                "printing" -> prints += stock
            }
        }
        // This runs before any field is written, so a failed check leaves the previous empty state
        // in place.
        require(films.isNotEmpty() && prints.isNotEmpty()) { "Material catalog is empty" }
        // Prints follow films here, so if a film and a print share an id, the print is the one the
        // lookups see.
        stocks = (films + prints).associateBy { it.id }
        // sortedBy is stable, so stocks with equal names keep their order from the file.
        val loaded = films.sortedBy { it.name }.let { filmStocks ->
            Pair(
                filmStocks,
                prints.sortedBy { it.name }
            )
        }
        catalog = loaded
        return loaded
    }
}
