/*
 * Parses assets/tags.json once at startup and turns each entry of its items array into a TagView.
 * Each view gets a TagItem built from the entry, plus the file's store name and today's date, and
 * the views are stacked in a vertical list inside a ScrollView.
 */
package com.example.myapplication

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// assets/tags.json の商品ごとにプライスタグを縦に並べて表示する
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing asset or malformed JSON throws here, and onCreate fails.
        val json = JSONObject(assets.open("tags.json").bufferedReader().use { it.readText() })
        val store = json.getString("store")
        // Formatted only once, so every tag carries the same stamp, for example 2026/12/16.
        val today = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(Date())
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val items = json.getJSONArray("items")
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            list.addView(TagView(this).apply {
                // The arguments follow TagItem's constructor order. Every key must be present,
                // since each get call throws on a missing one.
                item = TagItem(
                    o.getString("code"), o.getString("name"), o.getString("cat"), o.getString("unit"),
                    o.getString("size"), o.getString("tmpl"), o.getString("note"),
                    o.getDouble("price"), o.getBoolean("common"),
                    strings(o.getJSONArray("must")), strings(o.getJSONArray("rec"))
                )
                storeName = store
                stamp = today
            })
        }
        // The ScrollView's only child is the list, and the test walks exactly this nesting to find
        // the tags.
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private fun strings(a: JSONArray) = List(a.length()) { a.getString(it) }
}
