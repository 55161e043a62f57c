/*
 * Draws a list of text items, parsed from JSON, onto a canvas scaled from a fixed logical width to
 * the view's real width. Each item can be outlined, cut to a maximum width with an ellipsis,
 * followed by a trophy bitmap, or recolored by the shared gradient clock. The view subscribes to
 * that clock only while it is attached and holds at least one gradient item. Each clock tick
 * invalidates the view, and onDraw then reads the clock's current color.
 */
package cn.vallanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray
import org.json.JSONObject

class CampCardTextView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext), LevelGradientClock.Target {

    private class Item(
        val text: String,
        val x: Float,
        val y: Float,
        val size: Float,
        val color: Int,
        val outline: Boolean,
        val align: Paint.Align,
        val max: Float,
        val trophy: Boolean,
        /**按共享时钟的等级渐变逐帧换色。*/
        val gradient: Boolean,
        val strokeColor: Int,
        val strokeWidth: Float,
        val shadowDy: Float
        ) {
        /**
         * Ellipsized text, computed once on first draw with that draw's paint settings and never
         * recomputed for this item.
         */
        var shown: String? = null
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()
    private val title: Typeface = GameSkin.textFace(context, true)
    private val body: Typeface = GameSkin.textFace(context, false)
    private var items: List<Item> = emptyList()
    private val textPaint = TextPaint()
    /**
     * Logical width that item coordinates are written against; a 1066 px wide view gives a draw
     * scale of 2.
     */
    private var canvasWidth = 533f
    private var attached = false
    private var animated = false

    init {
        setWillNotDraw(false)
    }

    /**
     * Keys text, x, y, size, color and max are required, so a missing one throws, and so does an
     * unparsable color string. Replacing the list also discards every cached ellipsized string.
     */
    fun setItems(json: String) {
        val array = JSONArray(json)
        items = (0 until array.length()).map {
            val item: JSONObject = array.getJSONObject(it)
            Item(
                item.getString("text"), item.getDouble("x").toFloat(), item.getDouble("y").toFloat(),
                item.getDouble("size").toFloat(), Color.parseColor(item.getString("color")),
                item.optBoolean("outline"), when (item.optString("align")) { "right" -> Paint.Align.RIGHT; "center" -> Paint.Align.CENTER; else -> Paint.Align.LEFT },
                item.getDouble("max").toFloat(), item.optBoolean("trophy"), item.optBoolean("gradient"),
                if (item.has("strokeColor")) Color.parseColor(item.getString("strokeColor")) else DEFAULT_STROKE,
                item.optDouble("strokeWidth", DEFAULT_STROKE_WIDTH).toFloat(),
                item.optDouble("shadowDy", 0.0).toFloat(),
            )
        }
        // Must be set before syncClock so that the clock subscription matches the new items.
        animated = items.any { it.gradient }
        syncClock()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        syncClock()
    }

    override fun onDetachedFromWindow() {
        // Cleared before syncClock so that the view always detaches from the clock here.
        attached = false
        syncClock()
        super.onDetachedFromWindow()
    }

    /** 仅在含渐变项且已挂到窗口时接入共享时钟。*/
    private fun syncClock() {
        if (animated && attached) LevelGradientClock.shared.attach(this) else LevelGradientClock.shared.detach(this)
    }

    override fun onGradientTick() = invalidate()

    override fun locationOnScreen(out: IntArray) = getLocationOnScreen(out)

    fun setCanvasWidth(value: Float) {
        canvasWidth = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        val scale = width / canvasWidth
        canvas.scale(scale, scale)
        // 渐变项使用共享时钟的当前颜色,其余项用各自的纯色。
        val animatedColor = if (animated) LevelGradientClock.shared.color() else 0
        for (item in items) {
            draw(canvas, item, if (item.gradient) animatedColor else item.color)
            if (!item.trophy) continue
            // Measures with the paint exactly as draw left it for this item (typeface, size,
            // align).
            val shown = item.shown ?: item.text
            paint.getTextBounds(shown, 0, shown.length, bounds)
            // The trophy sits 8 units after the right edge of the drawn (possibly ellipsized)
            // text, found from item.x and the item's alignment.
            val textWidth = paint.measureText(shown)
            val x = item.x + when (item.align) { Paint.Align.RIGHT -> 0f; Paint.Align.CENTER -> textWidth / 2f; else -> textWidth } + 8f
            // Centers the 25-unit-tall icon on the text's vertical midpoint: (top+bottom)/2 is
            // relative to the baseline, minus half the height, 12.5.
            val y = item.y + (bounds.top + bounds.bottom) / 2f - 12.5f
            paint.style = Paint.Style.FILL
            // Opaque white keeps the bitmap drawn at full alpha.
            paint.color = 0xFFFFFFFF.toInt()
            canvas.drawBitmap(trophy(), null, RectF(x, y, x + 24f, y + 25f), paint)
        }
        canvas.restore()
    }

    private fun draw(canvas: Canvas, item: Item, color: Int) {
        paint.typeface = if (item.outline) title else body
        // Outlined text gets fake bold when any code point is above 0xFF, such as CJK characters.
        paint.isFakeBoldText = item.outline && item.text.codePoints().anyMatch { it > 0xff }
        paint.textSize = item.size
        paint.textAlign = item.align
        paint.style = Paint.Style.FILL
        val shown = item.shown ?: run {
            // Copies the current typeface and size so that the ellipsis width matches what will be
            // drawn.
            textPaint.set(paint)
            TextUtils.ellipsize(item.text, textPaint, item.max, TextUtils.TruncateAt.END).toString().also { item.shown = it }
        }
        // Layers, bottom to top: an optional shadow offset down by shadowDy, filled and stroked in
        // the stroke color; then the stroke at the baseline; then the fill in the item color.
        if (item.outline) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = item.strokeWidth
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = item.strokeColor
            if (item.shadowDy > 0f) {
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawText(shown, item.x, item.y + item.shadowDy, paint)
                paint.style = Paint.Style.STROKE
            }
            canvas.drawText(shown, item.x, item.y, paint)
            paint.style = Paint.Style.FILL
        }
        paint.color = color
        canvas.drawText(shown, item.x, item.y, paint)
    }

    private fun trophy(): Bitmap {
        // Loaded once and kept in the companion, so every instance shares the same bitmap.
        return trophyBitmap ?: GameSkin.load(context, "native-trophy.png").also { trophyBitmap = it }
    }

    private companion object {
        private const val DEFAULT_STROKE = 0xFF1E2023.toInt()
        private const val DEFAULT_STROKE_WIDTH = 1.7

        var trophyBitmap: Bitmap? = null
    }
}
