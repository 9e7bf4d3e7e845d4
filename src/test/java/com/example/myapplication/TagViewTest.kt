/*
 * Renders TagView into a real bitmap with Robolectric's native graphics. It checks the height for
 * each label size, where each text lands, the colours each template gives, the allergen line, the
 * barcode bars and long-name shrinking. Every check goes through view(), which fixes the width at
 * 592 px, and draw(), which paints through a Recorder so that both the drawn strings and the
 * pixels can be inspected.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TagViewTest {

    class Text(val text: String, val x: Float, val y: Float, val size: Float, val color: Int)

    // Sees each text TagView draws, in label units, with its paint's size and colour.
    class Recorder(bitmap: Bitmap) : Canvas(bitmap) {
        val texts = mutableListOf<Text>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += Text(text, x, y, paint.textSize, paint.color)
            // Drawing still goes to the bitmap after recording, so pixel checks also see the text.
            super.drawText(text, x, y, paint)
        }
    }

    private fun item(
        size: String = "2.9", tmpl: String = "", note: String = "焼きたて", name: String = "クロワッサン",
        code: String = "123", must: List<String> = listOf("小麦", "卵"), rec: List<String> = listOf("大豆")
    ) = TagItem(code, name, "パン", "1個", size, tmpl, note, 1280.0, true, must, rec)

    private fun view(item: TagItem?) = TagView(RuntimeEnvironment.getApplication()).apply {
        this.item = item; storeName = "みどり商店"; stamp = "2026/12/16"
        // An exact width with an unspecified height lets TagView choose its own height, and layout
        // gives draw its bounds.
        measure(MeasureSpec.makeMeasureSpec(592, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    private fun draw(item: TagItem): Pair<Bitmap, List<Text>> {
        val v = view(item)
        val bitmap = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Recorder(bitmap)
        v.draw(canvas)
        return bitmap to canvas.texts
    }

    /**
     * single throws on zero matches or on several, so each lookup also asserts that the text is
     * drawn exactly once.
     */
    private fun List<Text>.of(text: String) = single { it.text == text }

    @Test
    fun heightFollowsTheLabelProportions() {
        // Height is 592 scaled by the label's proportions and truncated: 592 × 122 / 250 ≈ 288.9
        // gives 288, and 592 × 300 / 400 gives 444. An unknown size and a null item both fall back
        // to the 2.9 height.
        assertEquals(288, view(item(size = "2.13")).measuredHeight)
        assertEquals(256, view(item(size = "2.9")).measuredHeight)
        assertEquals(444, view(item(size = "4.2")).measuredHeight)
        assertEquals(256, view(item(size = "A4")).measuredHeight)
        assertEquals(256, view(null).measuredHeight)
    }

    @Test
    fun drawsEveryPartOnTheSmallAndLargeLabels() {
        for ((size, w, h) in listOf(Triple("2.13", 250f, 122f), Triple("4.2", 400f, 300f))) {
            val (bitmap, texts) = draw(item(size = size))
            assertEquals(6f, texts.of("みどり商店").x)
            assertTrue(texts.of("パン").x > w / 2)
            assertEquals(6f, texts.of("クロワッサン").x)
            assertTrue(texts.of("1,280").x < texts.of("円").x)
            assertTrue(texts.any { it.text == "税込 / 1個" })
            assertTrue(texts.any { it.text == "焼きたて" })
            assertTrue(texts.any { it.text == "アレルゲン" })
            assertTrue(texts.of("123").x > w / 2)
            assertEquals(6f, texts.of("2026/12/16").x)
            assertTrue(texts.of("2026/12/16").y > h * 0.9f)
            // The default note brings in this colour, and the empty-note draw below shows it gone.
            assertTrue(hasColour(bitmap, Color.parseColor("#e6b400")))
            // The Code39 start bar stands at the barcode's left edge.
            val s = bitmap.width / w
            // Gives the barcode's left edge in label units: 400 − 6 − 170 = 224 on the large label
            // and 250 − 6 − 92 = 152 on the small one.
            val (bcX, bcY) = if (h >= 300f) 400f - 6f - 170f to 250f else 250f - 6f - 92f to 103f
            // s maps label units to pixels (592 / 400 = 1.48 on the large label). The pixel one to
            // the right of the edge and two units down must be black.
            assertEquals(Color.BLACK, bitmap.getPixel((bcX * s).toInt() + 1, ((bcY + 2f) * s).toInt()))
            assertTrue(texts.of("123").y > bcY + 12f)
        }
        val (bitmap, texts) = draw(item(note = ""))
        assertFalse(texts.any { it.text == "" })
        assertFalse(hasColour(bitmap, Color.parseColor("#e6b400")))
    }

    private fun hasColour(b: Bitmap, colour: Int) =
        (0 until b.width step 2).any { x -> (0 until b.height step 2).any { y -> b.getPixel(x, y) == colour } }

    @Test
    fun templatesColourTheHeaderAndPrice() {
        val cases = mapOf(
            "sale" to listOf(Color.parseColor("#d32020"), Color.WHITE, Color.parseColor("#d32020")),
            "bakery" to listOf(Color.parseColor("#e6b400"), Color.BLACK, Color.BLACK),
            "" to listOf(Color.BLACK, Color.WHITE, Color.BLACK)
        )
        for ((tmpl, colours) in cases) {
            val (bitmap, texts) = draw(item(tmpl = tmpl, note = ""))
            val store = (if (tmpl == "sale") "SALE　" else "") + "みどり商店"
            // tmpl labels the failure message, and the pixel at mid-width, five rows down, samples
            // the header background.
            assertEquals(tmpl, colours, listOf(bitmap.getPixel(bitmap.width / 2, 5), texts.of(store).color, texts.of("1,280").color))
        }
    }

    @Test
    fun allergenLineJoinsRequiredThenRecommended() {
        // Required allergens are joined with ・ and the recommended ones follow in full-width
        // brackets. With both lists empty, the line reads 特定原材料 不使用.
        assertTrue(draw(item()).second.any { it.text == "小麦・卵（大豆）" })
        assertTrue(draw(item(must = emptyList(), rec = emptyList())).second.any { it.text == "特定原材料 不使用" })
    }

    private fun bars(code: String): Bitmap {
        val bitmap = draw(item(code = code)).first
        // Crops a fixed 184 by 24 pixel window of the default label, so two codes count as equal
        // when the pixels there match.
        return Bitmap.createBitmap(bitmap, 396, 206, 184, 24)
    }

    @Test
    fun barcodeDropsCharactersOutsideCode39ButPrintsThem() {
        // An empty code still gets the '*' start and stop bars.
        assertEquals(Color.BLACK, bars("").getPixel(1, 1))
        // 12A3 must draw the same bars as 123, while the printed text still reads 12A3.
        assertTrue(bars("12A3").sameAs(bars("123")))
        assertFalse(bars("1-2. 3").sameAs(bars("123")))
        assertTrue(draw(item(code = "12A3")).second.any { it.text == "12A3" })
    }

    @Test
    fun longNameIsDrawnAtTheSmallestNameSize() {
        val name = "北海道産のとても長い名前のクロワッサン・ダマンド特製バター仕立て限定品"
        // Drawn fragments longer than one character that occur in the name are its wrapped lines.
        // Two lines are expected, both at size 11.
        val lines = draw(item(name = name)).second.filter { it.text.length > 1 && name.contains(it.text) }
        assertEquals(2, lines.size)
        lines.forEach { assertEquals(11f, it.size) }
    }
}
