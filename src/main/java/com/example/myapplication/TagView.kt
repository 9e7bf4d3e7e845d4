/*
 * Renders one TagItem as a price label inside an Android View. The view's height follows its width
 * at the aspect ratio of the item's label size. onDraw scales the canvas so every coordinate is in
 * label units taken from the Size map and one of two Layout tables. Drawing runs top to bottom:
 * header band, name, price, unit, note, allergens, Code39 barcode and print stamp. All steps share
 * one Paint, and each sets its own font and colour before use.
 */
package com.example.myapplication

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import java.text.NumberFormat

// 1枚のプライスタグをラベルの縦横比で描画するView
class TagView(context: Context) : View(context) {

    // ラベルサイズ別の描画座標系（幅・高さ）
    private class Size(val w: Float, val h: Float)
    /**
     * Keys match TagItem.size; sizeOf and onMeasure fall back to the 2.9 entry for any size not
     * listed.
     */
    private val sizes = mapOf(
        "2.13" to Size(250f, 122f),
        "2.9"  to Size(296f, 128f),
        "4.2"  to Size(400f, 300f)
    )

    /**
     * A new item can change the aspect ratio, so layout is requested as well as a redraw.
     */
    var item: TagItem? = null
        set(value) { field = value; requestLayout(); invalidate() }
    /**
     * storeName and stamp are only read inside onDraw.
     */
    var storeName: String = ""
    var stamp: String = ""

    private val black = Color.BLACK
    private val red = Color.parseColor("#d32020")
    private val yellow = Color.parseColor("#e6b400")
    private val white = Color.WHITE
    /**
     * Font, colour and style are whatever the last step left, so every drawing step sets its own
     * before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Formats the price with no fraction digits and with locale grouping separators.
     */
    private val fmt = NumberFormat.getIntegerInstance()

    private fun sizeOf(item: TagItem) = sizes[item.size] ?: sizes.getValue("2.9")

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val s = item?.let { sizeOf(it) } ?: sizes.getValue("2.9")
        // The height spec is not consulted; e.g. width 592 with the 2.9 size gives 592 * 128 / 296
        // = 256.
        val h = (w * s.h / s.w).toInt()
        setMeasuredDimension(w, h)
    }

    // テキストの上端を指定して描画するヘルパ
    private fun textTop(canvas: Canvas, text: String, x: Float, top: Float) {
        // ascent() is negative, so subtracting it puts the baseline below top and the glyph tops
        // at top.
        canvas.drawText(text, x, top - paint.ascent(), paint)
    }

    private fun setFont(px: Float, bold: Boolean) {
        paint.textSize = px
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Shrinks bold text one unit at a time until it fits maxW, stopping at minPx even if it still
     * overflows. The paint is left at the returned size for the caller's wrap; e.g. start 18 and
     * min 11 with text that never fits returns 11.
     */
    private fun fitText(text: String, maxW: Float, startPx: Float, minPx: Float): Float {
        var px = startPx
        while (px > minPx) {
            setFont(px, true)
            if (paint.measureText(text) <= maxW) break
            px -= 1f
        }
        setFont(px, true)
        return px
    }

    /**
     * Breaks per character, so text without spaces still wraps, using the paint's current font; a
     * character wider than maxW still gets its own line because a break needs a non-empty line.
     */
    private fun wrap(text: String, maxW: Float): List<String> {
        val lines = mutableListOf<String>()
        var line = ""
        for (ch in text) {
            if (paint.measureText(line + ch) > maxW && line.isNotEmpty()) { lines.add(line); line = ch.toString() }
            else line += ch
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    override fun onDraw(canvas: Canvas) {
        val item = item ?: return
        val s = sizeOf(item)
        val W = s.w; val H = s.h
        // Only a label height of 300 or more, i.e. the 4.2 size, uses the large layout.
        val L = if (H >= 300f) large else small
        val pad = 6f

        canvas.save()
        // From here all coordinates are label units; restore at the end undoes this scale.
        canvas.scale(width / W, height / H)   // ラベル座標系へ

        paint.style = Paint.Style.FILL
        paint.color = white
        canvas.drawRect(0f, 0f, W, H, paint)
        paint.color = black
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        // The inset of 1 with a stroke width of 2 keeps the whole border inside the label.
        canvas.drawRect(1f, 1f, W - 1f, H - 1f, paint)
        paint.style = Paint.Style.FILL

        val isSale = item.tmpl == "sale"

        // ヘッダ帯
        paint.color = when {
            item.tmpl == "sale" -> red
            item.tmpl == "bakery" -> yellow
            else -> black
        }
        canvas.drawRect(2f, 2f, W - 2f, L.head + 2f, paint)
        // Black text goes on the yellow bakery band, white on the red and black bands.
        paint.color = if (item.tmpl == "bakery") black else white
        setFont(L.headFont, true)
        val storeLeft = (if (isSale) "SALE　" else "") + storeName
        // Centres the header font in the band; for the small layout this is (22 - 11) / 2 + 2 - 1
        // = 6.5.
        textTop(canvas, storeLeft, pad, (L.head - L.headFont) / 2f + 2f - 1f)
        setFont(L.catFont, false)
        textTop(canvas, item.cat, W - pad - paint.measureText(item.cat),
            (L.head - L.catFont) / 2f + 2f)

        // 商品名
        val nameW = W - pad * 2
        val nameFont = fitText(item.name, nameW, L.nameMax, L.nameMin)
        paint.color = black
        // Wraps at the fitted size and drops lines beyond nameLines; lines are spaced nameFont + 2
        // apart.
        val lines = wrap(item.name, nameW).take(L.nameLines)
        lines.forEachIndexed { i, t -> textTop(canvas, t, pad, L.nameY + i * (nameFont + 2f)) }

        // 価格
        val priceStr = fmt.format(item.price)
        setFont(L.priceFont, true)
        val pw = paint.measureText(priceStr)
        val yenW = L.yenFont + 4f
        paint.color = if (isSale) red else black
        // Right-aligned, leaving yenW for the 円 sign; for the small layout yenW = 14 + 4 = 18.
        textTop(canvas, priceStr, W - pad - pw - yenW, L.priceY)
        setFont(L.yenFont, true)
        // Places the smaller 円 near the price's bottom; for the small layout its top is 58 + 40 -
        // 14 - 2 = 82.
        textTop(canvas, "円", W - pad - yenW + 2f, L.priceY + L.priceFont - L.yenFont - 2f)

        // 単位
        paint.color = black
        setFont(L.unitFont, false)
        textTop(canvas, "税込 / ${item.unit}", pad, L.unitY)

        // 注記
        if (item.note.isNotEmpty()) {
            setFont(L.noteFont, true)
            // The box fits the note plus 4 on each side, capped at noteMaxW of the label width,
            // e.g. 0.52 * 296 = 153.92 on a 2.9 label.
            val nw = minOf(paint.measureText(item.note) + 8f, L.noteMaxW * W)
            paint.color = yellow
            canvas.drawRect(pad, L.noteY, pad + nw, L.noteY + L.noteH, paint)
            paint.color = black
            textTop(canvas, item.note, pad + 4f, L.noteY + (L.noteH - L.noteFont) / 2f)
        }

        // アレルゲン
        setFont(L.algFont, true)
        paint.color = red
        val alLabel = "アレルゲン"
        textTop(canvas, alLabel, pad, L.algY)
        // Allergen text starts after the red label plus a 4-unit gap.
        val ax = paint.measureText(alLabel) + pad + 4f
        setFont(L.algFont, false)
        paint.color = black
        // must items are joined with ・ and any rec items follow in parentheses; when both are
        // empty a fixed message is shown instead.
        val txt = when {
            item.must.isEmpty() && item.rec.isEmpty() -> "特定原材料 不使用"
            else -> item.must.joinToString("・") +
                    (if (item.rec.isNotEmpty()) "（${item.rec.joinToString("・")}）" else "")
        }
        // algRightGap keeps the wrapped text clear of the barcode on the right; lines beyond
        // algLines are dropped.
        val alLines = wrap(txt, W - ax - L.algRightGap).take(L.algLines)
        alLines.forEachIndexed { i, t -> textTop(canvas, t, ax, L.algY + i * (L.algFont + 2f)) }

        // バーコード
        drawCode39(canvas, item.code, W - pad - L.bcW, L.bcY, L.bcW, L.bcH)
        paint.color = black
        setFont(L.codeFont, false)
        // The full code is printed right-aligned under the barcode, including any characters the
        // barcode filter removed.
        textTop(canvas, item.code, W - pad - paint.measureText(item.code), L.bcY + L.bcH + 1f)

        // 印字日
        setFont(L.stampFont, false)
        paint.color = Color.parseColor("#555555")
        // Anchored to the bottom edge: top = H - stampFont - 4.
        textTop(canvas, stamp, pad, H - L.stampFont - 4f)

        canvas.restore()
    }

    // Code39 バーコード描画
    private val c39: Map<Char, String> = mapOf(
        '0' to "101001101101", '1' to "110100101011", '2' to "101100101011",
        '3' to "110110010101", '4' to "101001101011", '5' to "110100110101",
        '6' to "101100110101", '7' to "101001011011", '8' to "110100101101",
        '9' to "101100101101", '-' to "100101011011", '.' to "110010101101",
        ' ' to "100110101101", '*' to "100101101101"
    )

    private fun drawCode39(canvas: Canvas, text: String, x: Float, y: Float, w: Float, h: Float) {
        // Keeps only digits, '.', '-' and space, then adds '*' at both ends.
        val str = "*" + text.replace(Regex("[^0-9.\\- ]"), "") + "*"
        val bits = StringBuilder()
        str.forEach { ch ->
            val pat = c39[ch] ?: c39.getValue(' ')
            bits.append(pat)
            bits.append('0') // 文字間の区切り
        }
        // Each character adds 13 modules (12 pattern bits plus a gap). For example, code 123
        // becomes *123* = 65 modules, so on the small 92-wide barcode each module is about 1.42
        // wide.
        val unit = w / bits.length
        paint.color = black
        for (i in bits.indices) {
            if (bits[i] == '1') {
                // Bars are drawn at least 0.6 wide so very narrow modules still show.
                canvas.drawRect(x + i * unit, y, x + i * unit + maxOf(unit, 0.6f), y + h, paint)
            }
        }
    }

    /**
     * Positions and font sizes in label units; Y values are top edges, as passed to textTop.
     */
    private class Layout(
        val head: Float, val headFont: Float, val catFont: Float,
        val nameY: Float, val nameMax: Float, val nameMin: Float, val nameLines: Int,
        val unitY: Float, val unitFont: Float,
        val priceY: Float, val priceFont: Float, val yenFont: Float,
        val noteY: Float, val noteH: Float, val noteFont: Float, val noteMaxW: Float,
        val algY: Float, val algFont: Float, val algLines: Int, val algRightGap: Float,
        val bcW: Float, val bcH: Float, val bcY: Float,
        val codeFont: Float, val stampFont: Float
    )

    /**
     * Used for both the 2.13 and the 2.9 sizes.
     */
    private val small = Layout(
        head = 22f, headFont = 11f, catFont = 9f,
        nameY = 26f, nameMax = 18f, nameMin = 11f, nameLines = 2,
        unitY = 68f, unitFont = 9f,
        priceY = 58f, priceFont = 40f, yenFont = 14f,
        noteY = 82f, noteH = 13f, noteFont = 9f, noteMaxW = 0.52f,
        algY = 101f, algFont = 9f, algLines = 1, algRightGap = 98f,
        bcW = 92f, bcH = 12f, bcY = 103f,
        codeFont = 6.5f, stampFont = 7f
    )

    private val large = Layout(
        head = 34f, headFont = 15f, catFont = 11f,
        nameY = 42f, nameMax = 30f, nameMin = 15f, nameLines = 2,
        unitY = 112f, unitFont = 12f,
        priceY = 116f, priceFont = 74f, yenFont = 24f,
        noteY = 196f, noteH = 19f, noteFont = 13f, noteMaxW = 0.94f,
        algY = 220f, algFont = 13f, algLines = 2, algRightGap = 180f,
        bcW = 170f, bcH = 26f, bcY = 250f,
        codeFont = 10f, stampFont = 10f
    )
}
