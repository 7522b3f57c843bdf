package com.solriza.planitearth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class CardTextRenderer(context: Context) {

    /** Density factor for dp→px conversion. */
    val density: Float = context.resources.displayMetrics.density

    /** Screen density DPI applied to created bitmaps. */
    val densityDpi: Int = context.resources.displayMetrics.densityDpi

    /** Font scale factor (1.0 = default, clamped to 0.85–1.3). */
    val fontScale: Float = context.resources.configuration.fontScale.coerceIn(0.85f, 1.3f)

    /** Regular-weight typeface. */
    val regularTypeface: Typeface = createTypeface(FontWeight.REGULAR)

    /** Semi-bold typeface. */
    val boldTypeface: Typeface = createTypeface(FontWeight.SEMIBOLD)

    /** System app widget background radius, falling back to 16dp. */
    val cornerRadius: Float = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // getDimension throws if the resource is absent, so the 16dp fallback also covers that
        // case.
        runCatching {
            context.resources.getDimension(android.R.dimen.system_app_widget_background_radius)
        }.getOrDefault(16 * density)
    } else {
        16 * density
    }

    // ── Public API ──────────────────────────────────────────────────────────

    fun createBitmap2(w: Int, h: Int): Bitmap {
        // Bitmap.createBitmap throws for a zero or negative size, so each side is raised to at
        // least 1 px.
        val bmp = Bitmap.createBitmap(max(w, 1), max(h, 1), Bitmap.Config.ARGB_8888)
        bmp.density = densityDpi
        // Starts fully transparent, so anything not drawn on stays see-through.
        bmp.eraseColor(0)
        return bmp
    }

    fun createTextPaint(textSizeSp: Float, bold: Boolean, color: Int): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = if (bold) boldTypeface else regularTypeface
            // Converts sp to px with the clamped scale; e.g. 14 sp at density 2 and fontScale 1.3
            // gives 36.4 px.
            textSize = textSizeSp * density * fontScale
            this.color = color
        }

    val smallSpacing: Float get() = 14 * density

    // ── Composite drawing ───────────────────────────────────────────────────

    /**
     * Draw a word-wrapped title (up to [maxLines]) starting at [startY] with left
     * edge at [x]. If the text doesn't fit in [maxLines], the **last** line is
     * ellipsized. The star rating appears at the end of the **last drawn
     * line** only (not repeated on each line).
     * Returns the Y just below the last drawn line, or [startY] if [maxLines] < 1.
     */
    fun drawWrappedText(
        canvas: Canvas, paint: TextPaint, item: PlanItem,
        scheme: PlansTheme, x: Float, startY: Float, width: Float, maxLines: Int
    ): Float {
        val fm = paint.fontMetrics
        val lineH = fm.descent - fm.ascent   // natural line height
        val starSize = lineH * 0.55f          // stars hang on same line as text

        // Reserve space for stars at end of last line
        val starW = if (item.rating > 0) {
            // Each star takes its size plus 1dp, with 4dp before the first; e.g. 3 stars, lineH
            // 20px, density 2: 3 × (11 + 2) + 8 = 47px.
            item.rating * (starSize + 1f * density) + 4f * density
        } else 0f

        if (maxLines < 1) return startY

        var remaining = item.summary
        var lineCount = 1
        var baseline = startY
        var textEnd = x

        while (true) {
            val isLast = lineCount == maxLines

            val lineTxt: String
            // The last allowed line is always ellipsized, so leftover text ends in an ellipsis
            // there.
            if (isLast || paint.measureText(remaining) <= width - starW) {
                // Fits on this line, or it's the last line → ellipsize if too long.
                lineTxt = TextUtils.ellipsize(
                    remaining, paint, width - starW, TextUtils.TruncateAt.END
                ).toString()
            } else {
                // Break at the last space at or before the break index, if any beyond the start
                val breakIdx = paint.breakText(remaining, true, width, null)
                // A space at index 0 would give an empty line, so that case and the no-space case
                // break mid-word at breakIdx.
                val endIdx = remaining.lastIndexOf(' ', breakIdx).takeIf { it > 0 } ?: breakIdx
                lineTxt = remaining.substring(0, endIdx)
            }

            drawEllipsizedText(canvas, paint, lineTxt, x, baseline, width)
            // Only the final value is used, to place the stars after the last drawn line.
            textEnd = x + paint.measureText(lineTxt)
            // Stops once the whole remainder fit on this line or the line cap is reached.
            if (lineTxt.length >= remaining.length || isLast) break

            // Drops the space the line broke at, so the next line does not start with a gap.
            remaining = remaining.substring(lineTxt.length).trimStart()
            baseline += lineH
            lineCount++
        }

        // Position stars on the last drawn line, right after the last character
        if (item.rating > 0) {
            val starColor = when {
                item.rating >= 3 -> scheme.good
                item.rating == 2 -> scheme.caution
                else -> scheme.dim
            }
            var sx = textEnd + 4f * density
            for (s in 0 until item.rating) {
                // baseline holds the line's top here, so this centres the star vertically in the
                // line box.
                val sy = baseline + (lineH - starSize) / 2f
                drawStar(canvas, sx, sy, starSize, starColor)
                sx += starSize + 1f * density
            }
        }
        return baseline + lineH
    }

    private object FontWeight {
        const val REGULAR = 400
        const val SEMIBOLD = 600
    }

    companion object {
        fun relativeDayLabel(labels: ScheduleList, item: PlanItem, now: Long): String {
            val todayKey = ExposureCalculator.dayKey(now)
            val cal = Calendar.getInstance().apply { timeInMillis = now }
            // Calendar arithmetic rolls over month and year ends.
            cal.add(Calendar.DAY_OF_YEAR, 1)
            val tomorrowKey = ExposureCalculator.dayKey(cal.timeInMillis)
            return when (item.group) {
                // English text is used when labels lack the key.
                todayKey -> labels.labels["today"] ?: "Today"
                tomorrowKey -> labels.labels["tomorrow"] ?: "Tomorrow"
                else -> item.details
            }
        }

        /**
         * Collects the items of [lastDaySeen] followed by [items] while the
         * accumulated width stays within [maxW] and the row count stays within 20.
         * A day label ([daySepW], one extra row) is counted whenever the day changes.
         */
        fun fitItemsToWidth(
            initW: Float, items: List<PlanItem>, gap: Float,
            daySepW: Float, maxW: Float, lastDaySeen: List<PlanItem>
        ): ArrayList<PlanItem> {
            val result = ArrayList<PlanItem>()
            var lineW = initW
            var lastDay: String? = null
            // The count starts at 1, so at most 19 entities fit after it.
            var entityCount = 1

            // The first item always counts as a day change, because lastDay starts as null.
            for (it in lastDaySeen + items) {
                val sameDay = it.group == lastDay
                val needLabel = if (!sameDay) daySepW else 0f
                val needEntities = if (sameDay) 1 else 2
                // Only the label and gap widths are added; e.g. initW 10, gap 30, daySepW 20, days
                // A, A, B: widths 60, 90, 140 and counts 3, 4, 6.
                val addW = needLabel + gap
                if (lineW + addW > maxW) break
                if (entityCount + needEntities > 20) break
                entityCount += needEntities
                lineW += addW
                lastDay = it.group
                result.add(it)
            }
            return result
        }

        /**
         * Draws a single line of text ellipsized to [availableWidth], with [baseline]
         * as the top of the line. Nothing is drawn if [availableWidth] ≤ 0.
         */
        fun drawEllipsizedText(
            canvas: Canvas,
            paint: TextPaint,
            text: String,
            x: Float,
            baseline: Float,
            availableWidth: Float,
        ) {
            if (availableWidth <= 0f) return
            canvas.drawText(
                TextUtils.ellipsize(text, paint, availableWidth, TextUtils.TruncateAt.END).toString(),
                x,
                baseline - paint.fontMetrics.ascent,
                paint,
            )
        }

        /** Draws a filled five-pointed star inside the [sz]×[sz] square at ([left], [top]). */
        fun drawStar(canvas: Canvas, left: Float, top: Float, sz: Float, color: Int) {
            val path = Path()
            val oR = sz / 2f
            val cx = left + oR
            val cy = top + oR
            val iR = oR * 0.45f
            // Ten vertices alternate outer and inner radius, 36° apart, starting at the top point.
            repeat(10) { index ->
                val angle = -PI / 2 + index * PI / 5
                val radius = if (index % 2 == 0) oR else iR
                val x = cx + (radius * cos(angle)).toFloat()
                val y = cy + (radius * sin(angle)).toFloat()
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        }

        fun createTypeface(weight: Int): Typeface =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Typeface.create(Typeface.DEFAULT, weight, false)
            } else {
                // Before API 28 only normal or bold exist, so weights of 600 and above map to
                // bold.
                Typeface.create(Typeface.DEFAULT, if (weight >= FontWeight.SEMIBOLD) Typeface.BOLD else Typeface.NORMAL)
            }
    }
}
