/*
 * Starts MainActivity under Robolectric and reads tags.json itself. It then checks that the
 * scrolling list holds exactly one TagView per item, and that each view's TagItem, store name and
 * stamp equal its JSON entry and today's date.
 */
package com.example.myapplication

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun showsOneTagPerShippedItem() {
        // setup() drives the activity through onCreate, so the tag views already exist when the
        // test looks them up.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val json = JSONObject(activity.assets.open("tags.json").bufferedReader().use { it.readText() })
        val items = json.getJSONArray("items")
        // The content frame's first child is the ScrollView passed to setContentView, and that
        // ScrollView's only child is the list.
        val scroll = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView
        val list = scroll.getChildAt(0) as LinearLayout
        assertEquals(items.length(), list.childCount)
        // Uses the same pattern and locale as the activity, so the string is comparable with each
        // view's stamp.
        val today = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(Date())
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            val v = list.getChildAt(i) as TagView
            val item = v.item!!
            // All thirteen values are compared as one list, so a failure shows every mismatch
            // together. The must and rec lists are compared as JSON text, so their order counts,
            // and price is read with getDouble to match the Double field.
            assertEquals(
                listOf(o["code"], o["name"], o["cat"], o["unit"], o["size"], o["tmpl"], o["note"],
                    o.getDouble("price"), o["common"], o["must"].toString(), o["rec"].toString(),
                    json["store"], today),
                listOf(item.code, item.name, item.cat, item.unit, item.size, item.tmpl, item.note, item.price, item.common,
                    JSONArray(item.must).toString(), JSONArray(item.rec).toString(), v.storeName, v.stamp)
            )
        }
    }
}
