/*
 * Renders the home-screen plan list into bitmaps and pushes them to every placed widget instance,
 * then schedules its own next refresh. System callbacks and the private refresh broadcast all read
 * the same shared-preferences store and call updateWidgets. updateWidgets parses the stored
 * schedule JSON, sizes a canvas from the host's reported dp, and picks one of two layouts. The
 * list layout draws one bitmap per row into up to twenty slot image views; the single-plan layout
 * draws one bitmap. The results are trimmed to a byte budget before they go out through
 * RemoteViews, and the computed wake time feeds one AlarmManager alarm.
 */
package com.solriza.planitearth

import app.device2.LabeledValue
import render.PlanPages
import scheduling.AlarmScheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * "Upcoming Plans" home-screen widget.
 *
 * Every row is rendered to its own bitmap and bound to a slot image view. Updates
 * come from the system ([onUpdate], [onAppWidgetOptionsChanged]) and from an
 * [AlarmManager] refresh broadcast set for the next day change, plan start or
 * countdown label change. All of them end in [updateWidgets].
 */
class PlansWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // The base call runs before the shared refresh so the update path is the same as the other
        // entry points.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Every entry point reads the same private preferences file, so all updates render from
        // the same stored schedule.
        val prefs = context.getSharedPreferences(
            "HomeWidgetPreferences", Context.MODE_PRIVATE)
        updateWidgets(context, appWidgetManager, appWidgetIds, prefs)
    }

    /**
     * The refresh alarm targets this receiver, so its action is matched here before the base class
     * dispatches the standard widget broadcasts.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_REFRESH) {
            val manager = AppWidgetManager.getInstance(context)
            // The alarm carries no widget ids, so all ids for this provider are looked up again.
            val ids = manager.getAppWidgetIds(
                ComponentName(context, PlansWidgetProvider::class.java))
            // With no placed widgets the render and the alarm re-arm are both skipped, so the
            // refresh chain ends.
            if (ids.isNotEmpty()) {
                val prefs = context.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE)
                updateWidgets(context, manager, ids, prefs)
            }
            // Returning skips the base dispatch, so the custom action never reaches onUpdate as
            // well.
            return
        }
        super.onReceive(context, intent)
    }

    /** Re-render immediately when the host reports new size options. */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        val prefs = context.getSharedPreferences(
            "HomeWidgetPreferences", Context.MODE_PRIVATE)
        // Only the resized instance is redrawn, but updateWidgets still re-arms the single shared
        // refresh alarm.
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId), prefs)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Re-arm the stored scheduled updates that still lie in the future;
        // clear them when none do.
        val key = javaClass.name
        // Stored times are a JSON array of epoch milliseconds under a key made from this class's
        // name.
        val prompts = context.getSharedPreferences(
            "InternalHomeWidgetPreferences", Context.MODE_PRIVATE)
            .getString("scheduledUpdates.$key", null)
            ?.let {
                // A malformed array is treated as having no stored times, which leads to the
                // cancel branch below.
                try {
                    val array = org.json.JSONArray(it)
                    (0 until array.length()).map { i -> array.getLong(i) }
                } catch (_: org.json.JSONException) {
                    emptyList<Long>()
                }
            }
            .orEmpty()
        val now = System.currentTimeMillis()
        // Only strictly future times count, so a time equal to now is dropped.
        val future = prompts.filter { it > now }
        if (future.isEmpty()) {
            AlarmScheduler.cancel(context, key)
        } else {
            // The filtered list is stored before it is scheduled, so past times are removed from
            // storage as well.
            AlarmScheduler.storeTimes(context, key, future)
            AlarmScheduler.schedule(context, key, future)
        }
    }

    fun updateWidgets(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        // One timestamp is taken for the whole pass, so every widget, every past/future split and
        // the alarm calculation agree on what "now" is.
        val nowMs = System.currentTimeMillis()
        // A missing key or any parse failure gives a null schedule, and every later use then falls
        // back to built-in labels, the fallback theme or the empty layout.
        val schedule =
            widgetData.getString("planitearth_widget_plans", null)
                ?.let { runCatching { ExposureCalculator.parseSchedule(JSONObject(it)) }.getOrNull() }

        val renderer = CardTextRenderer(context)
        val density = context.resources.displayMetrics.density
        // Total bitmap bytes allowed in one update, with a 10% margin.
        val metrics = context.resources.displayMetrics
        // Each screen pixel is allowed six bytes, which is one and a half full-screen 4-byte
        // bitmaps, less 10%. For a 1080×2400 screen this is 15,552,000 × 9 / 10 = 13,996,800
        // bytes.
        val bitmapBudget = metrics.widthPixels * 6L * metrics.heightPixels * 9 / 10
        for (appWidgetId in appWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Fall back to 250dp when the host reports no size.
            val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).let { if (it > 0) it else 250 }
            // Width comes from the host's minimum width and height from its maximum height, and
            // each falls back separately.
            val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).let { if (it > 0) it else 250 }
            val widthPx = (widthDp * density).roundToInt()
            val heightPx = (heightDp * density).roundToInt()

            // Without a schedule a fixed built-in palette is used.
            val theme = schedule?.theme
                ?: PlansTheme(-15591898, -14801864, -788997, -7300939, -12590156, -11740828, -24822, false)
            val background = theme.background
            val text = theme.text
            val dim = theme.dim
            val accent = theme.accent

            // This full-size bitmap gets only the rounded background and becomes the main image,
            // which is scaled down later if the budget runs short.
            val bitmap = renderer.createBitmap2(widthPx, heightPx)
            val canvas = Canvas(bitmap)

            // Background
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            bgPaint.color = background
            canvas.drawRoundRect(
                RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
                renderer.cornerRadius, renderer.cornerRadius, bgPaint,
            )

            val dp = renderer.density
            // The sizes are converted back to dp with the renderer's density. The list layout
            // needs at least 130dp of height and either 250dp of width or 220dp of height. At
            // 200×150dp the width and height tests both fail, so the single-plan layout is used;
            // at 200×230dp the list is used.
            val sizeDp = widthPx / dp
            val sizeHi = heightPx / dp

            // Large enough for a list of rows; otherwise only the next plan is shown.
            val rowPages = if (!(sizeHi < 130f) && (!(sizeDp < 250f) || !(sizeHi < 220f))) {
                // Layout constants
                val headerTextSize = 13f
                val headerMarginTop = 12f
                val headerMarginBottom = 2f
                val groupHeaderTextSize = 12f
                val groupHeaderMarginTop = 6f
                val planNameTextSize = 14f
                val planTimeTextSize = 14f

                // Paints
                val headerPaint = renderer.createTextPaint(headerTextSize, true, accent)
                val groupPaint = renderer.createTextPaint(groupHeaderTextSize, true, dim)
                val namePaint = renderer.createTextPaint(planNameTextSize, true, accent)
                val timePaint = renderer.createTextPaint(planTimeTextSize, true, text)
                val smallPaint = renderer.createTextPaint(11.5f, false, dim)

                // Metrics
                val headerAreaHeight = headerMarginBottom * dp + (headerPaint.fontMetrics.let { it.descent - it.ascent } + headerMarginTop * dp)
                val groupAreaHeight = groupPaint.fontMetrics.let { it.descent - it.ascent } + groupHeaderMarginTop * dp
                // A plan row is one line of time text plus the group margin above and below it.
                val planAreaHeight = timePaint.fontMetrics.let { it.descent - it.ascent } + 2f * (groupHeaderMarginTop * dp)

                // Pagination
                val topBottomPadding = 10f * dp
                // The rows must fit inside the widget height minus 10dp of padding.
                val availableHeight = heightPx - topBottomPadding

                val mergedEntries = schedule?.entriesSince(nowMs) ?: emptyList()
                val firstEntry = schedule?.findFirstAfter(nowMs)
                // Plans are split at now. A plan whose timestamp equals now counts as already
                // started.
                val pastEntries     = mergedEntries.filter { it.timestamp <= nowMs }
                val futureAllEntries = mergedEntries.filter { it.timestamp > nowMs }
                // Keep plans that already started on screen too, unless that
                // leaves room for fewer upcoming plans.
                val firstEntriesPage = CardTextRenderer.fitItemsToWidth(
                    headerAreaHeight, futureAllEntries, planAreaHeight, groupAreaHeight,
                    availableHeight, pastEntries,
                )
                val strictFuturePage = CardTextRenderer.fitItemsToWidth(
                    headerAreaHeight, futureAllEntries, planAreaHeight, groupAreaHeight,
                    availableHeight, emptyList(),
                )
                // The page that includes started plans wins only if it keeps at least as many
                // upcoming plans as the strict page. If the strict page holds 5 upcoming and the
                // mixed one holds 2 started plus 4 upcoming, 4 < 5 selects the strict page.
                val entries = if (firstEntriesPage.count { it.timestamp > nowMs } >= strictFuturePage.size) {
                    firstEntriesPage
                } else {
                    strictFuturePage
                }
                val entriesBefore = futureAllEntries.size
                val entriesRenderable = entries.count { it.timestamp > nowMs }
                // This is the number of upcoming plans left off the page. For example, 9 upcoming
                // with 5 drawn gives 4, which the header shows as the "more" count.
                val entriesCondensed = entriesBefore - entriesRenderable

                // Build row providers
                val providers = mutableListOf<FloatProvider>()
                // The header always comes first, carrying the hidden count together with its own
                // height.
                providers.add(IndexedFloatProvider(entriesCondensed, headerAreaHeight))

                var lastGroup: String? = null
                for (entry in entries) {
                    // A group label row is inserted whenever the group differs from the previous
                    // row's. A group that shows up again after another group therefore gets a
                    // second label.
                    if (entry.group != lastGroup) {
                        providers.add(LabeledValue(CardTextRenderer.relativeDayLabel(schedule!!, entry, nowMs), groupAreaHeight))
                        lastGroup = entry.group
                    }
                    // Identity comparison marks only the exact object returned as the first
                    // upcoming plan, and that row gets the highlight.
                    providers.add(PlanRow(entry, entry === firstEntry, planAreaHeight))
                }
                // With no plans at all, a placeholder row fills the rest of the height, and it is
                // never shorter than two small-text lines.
                if (mergedEntries.isEmpty()) providers.add(ConstantFloatProvider(maxOf(availableHeight - headerAreaHeight, smallPaint.fontMetrics.let { it.descent - it.ascent } * 2f)))

                // The widest plan name sets the name column for every row.
                val planRows = providers.filterIsInstance<PlanRow>()
                // The name column is as wide as the widest measured name. It is zero when there
                // are no plan rows.
                val maxNameW = planRows.maxOfOrNull { namePaint.measureText(it.plan.name) }?.toFloat() ?: 0f

                // Render each row to its own bitmap.
                val pagesBitmaps = providers.map { provider ->
                    val rowHeight = provider.value.roundToInt().coerceAtLeast(1)
                    val rowBitmap = renderer.createBitmap2(widthPx, rowHeight)
                    val rowCanvas = Canvas(rowBitmap)
                    // Each row starts with the full width minus side spacing, and the header
                    // narrows it further when it draws the count.
                    var currentAvailW = widthPx.toFloat() - renderer.smallSpacing * 2

                    val resultBitmap = when (provider) {
                        is IndexedFloatProvider -> {
                            // The count label is drawn only when some plans were left out. Its
                            // text comes from the "more" label, with %n replaced by the count.
                            if (provider.index > 0) {
                                val txt = (schedule!!.labels["more"] ?: "+%n more")
                                    .replace("%n", provider.index.toString())
                                val moreW = smallPaint.measureText(txt)
                                // The smaller count text is moved down by 0.8 of the height
                                // difference so it lines up with the larger header text.
                                val moreY = headerMarginTop * dp + (headerPaint.fontMetrics.descent - headerPaint.fontMetrics.ascent - (smallPaint.fontMetrics.descent - smallPaint.fontMetrics.ascent)) * 0.8f
                                CardTextRenderer.drawEllipsizedText(rowCanvas, smallPaint, txt, widthPx.toFloat() - renderer.smallSpacing - moreW, moreY, moreW)
                                // The title then gets the width left of the count label and an 8dp
                                // gap.
                                currentAvailW -= 8f * dp + moreW
                            }

                            val headerText = schedule?.labels?.get("title") ?: "Upcoming Plans"
                            CardTextRenderer.drawEllipsizedText(rowCanvas, headerPaint, headerText,
                                renderer.smallSpacing, headerMarginTop * dp, currentAvailW)
                            // Header, group and placeholder rows carry no plan id, so their slots
                            // get the general tap action.
                            BitmapWithLabel(rowBitmap, null)
                        }
                        is LabeledValue -> {
                            CardTextRenderer.drawEllipsizedText(rowCanvas, groupPaint, provider.label,
                                renderer.smallSpacing, groupHeaderMarginTop * dp, currentAvailW)
                            BitmapWithLabel(rowBitmap, null)
                        }
                        is PlanRow -> {
                            val entry = provider.plan
                            val selected = provider.selected
                            val passed = entry.timestamp <= nowMs
                            if (passed) {
                                // Everything drawn for a started plan goes into a layer at alpha
                                // 115 of 255, which dims it. The restore below must run for
                                // exactly this case so the layer is composited.
                                rowCanvas.saveLayerAlpha(0f, 0f, widthPx.toFloat(), rowCanvas.height.toFloat(), 115)
                            }

                            val radius = renderer.cornerRadius
                            if (selected) {
                                // The highlight is inset by the group margin on the left and
                                // right, and its corner radius is shrunk by the same inset. The
                                // radius never goes below the inset.
                                val selRadius = maxOf(radius - groupHeaderMarginTop * dp, groupHeaderMarginTop * dp)
                                val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = theme.surface }
                                rowCanvas.drawRoundRect(
                                    RectF(groupHeaderMarginTop * dp, 1f * dp, widthPx.toFloat() - groupHeaderMarginTop * dp, rowCanvas.height.toFloat() - 1f * dp),
                                    selRadius, selRadius, selPaint
                                )
                            }

                            val xName = renderer.smallSpacing
                            // Times start after the widest name plus 10dp, so they line up across
                            // all rows.
                            val xTime = xName + maxNameW + topBottomPadding
                            val currentYName = groupHeaderMarginTop * dp

                            CardTextRenderer.drawEllipsizedText(rowCanvas, namePaint, entry.name, xName, currentYName, maxNameW)

                            // Right-aligned items (relative time, reminder icon) are
                            // laid out right to left from this cursor.
                            var rightCursor = widthPx.toFloat() - renderer.smallSpacing
                            // The countdown text is drawn only for plans that have not started
                            // yet.
                            if (!passed) {
                                val rel = schedule!!.formatRelative(entry.timestamp, nowMs)
                                val timePaintVar = TextPaint(smallPaint).apply {
                                    // The countdown paint starts as a copy of the small paint. It
                                    // is re-sized to 12dp times the font scale and becomes bold
                                    // and accent-coloured on the highlighted row.
                                    textSize = 12f * dp * renderer.fontScale
                                    color = if (selected) accent else dim
                                    typeface = if (selected) renderer.boldTypeface else renderer.regularTypeface
                                }
                                val relW = timePaintVar.measureText(rel)
                                // The smaller countdown text is moved down by 0.75 of the
                                // line-height difference to line up with the row's main text.
                                val timeTop = currentYName + ((timePaint.fontMetrics.descent - timePaint.fontMetrics.ascent) - (timePaintVar.fontMetrics.descent - timePaintVar.fontMetrics.ascent)) * 0.75f
                                CardTextRenderer.drawEllipsizedText(rowCanvas, timePaintVar, rel, rightCursor - relW, timeTop, relW)
                                // The cursor moves left past the countdown and an 8dp gap, so the
                                // bell, if there is one, sits to its left.
                                rightCursor -= relW + 8f * dp
                            }
                            if (entry.hasReminder) {
                                // Bell icon: body path plus a round clapper below it.
                                val h = smallPaint.fontMetrics.let { it.descent - it.ascent } * 0.72f
                                val bellLeft = rightCursor - h
                                val bellTop = currentYName + ((timePaint.fontMetrics.descent - timePaint.fontMetrics.ascent) - h) / 2f
                                val bellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dim }
                                val bellPath = Path().apply {
                                    moveTo(bellLeft + h * 0.5f, bellTop)
                                    cubicTo(bellLeft + h * 0.85f, bellTop, bellLeft + h * 0.85f, bellTop + h * 0.35f, bellLeft + h * 0.85f, bellTop + h * 0.55f)
                                    lineTo(bellLeft + h, bellTop + h * 0.8f)
                                    lineTo(bellLeft, bellTop + h * 0.8f)
                                    lineTo(bellLeft + h * 0.15f, bellTop + h * 0.55f)
                                    cubicTo(bellLeft + h * 0.15f, bellTop + h * 0.35f, bellLeft + h * 0.15f, bellTop, bellLeft + h * 0.5f, bellTop)
                                    close()
                                }
                                rowCanvas.drawPath(bellPath, bellPaint)
                                // The clapper is centred at 0.9 of the bell's height, just below
                                // the body, which ends at 0.8.
                                rowCanvas.drawCircle(bellLeft + h * 0.5f, bellTop + h * 0.9f, h * 0.12f, bellPaint)
                                rightCursor -= currentYName + h
                            }
                            val nameLines = 1
                            // The time text runs from the time column to whatever the right-side
                            // items left free.
                            renderer.drawWrappedText(rowCanvas, timePaint, entry, theme, xTime, currentYName, rightCursor - xTime, nameLines)

                            if (passed) {
                                rowCanvas.restore()
                            }
                            // The plan's sid goes with the bitmap so its slot can open that plan.
                            BitmapWithLabel(rowBitmap, entry.sid)
                        }
                        else -> { // the ConstantFloatProvider placeholder
                            val emptyPaint = renderer.createTextPaint(13f, false, dim)
                            val emptyText = schedule?.labels?.get("empty") ?: "No upcoming plans"
                            // The empty-state text is centred vertically in the placeholder row's
                            // height.
                            val y = (provider.value - (emptyPaint.fontMetrics.run { descent - ascent })) / 2f
                            CardTextRenderer.drawEllipsizedText(rowCanvas, emptyPaint, emptyText, renderer.smallSpacing, y, currentAvailW)
                            BitmapWithLabel(rowBitmap, null)
                        }
                    }
                    resultBitmap
                }
                pagesBitmaps
            } else {
                // —— Single-plan layout for small widgets ——
                val heroBitmap = renderer.createBitmap2(widthPx, heightPx)
                val heroCanvas = Canvas(heroBitmap)

                // The small layout only ever shows the first plan after now.
                val entry = schedule?.findFirstAfter(nowMs)
                val availW = widthPx.toFloat() - renderer.smallSpacing * 2
                val x = renderer.smallSpacing
                var currentY = 12f * dp

                if (schedule == null || entry == null) {
                    val headerPaint = renderer.createTextPaint(13f, true, accent)
                    val headerText = schedule?.labels?.get("title") ?: "Upcoming Plans"
                    CardTextRenderer.drawEllipsizedText(heroCanvas, headerPaint, headerText, x, currentY, availW)

                    val emptyPaint = renderer.createTextPaint(13f, false, dim)
                    val emptyText = schedule?.labels?.get("empty") ?: "No upcoming plans"
                    // The empty message is centred in the full height and then pushed down 6dp.
                    val emptyY = 6f * dp + (heightPx.toFloat() - (emptyPaint.fontMetrics.run { descent - ascent })) / 2f
                    CardTextRenderer.drawEllipsizedText(heroCanvas, emptyPaint, emptyText, x, emptyY, availW)

                    listOf(BitmapWithLabel(heroBitmap, null))
                } else {
                    val sid = entry.sid
                    val firstEventTime = entry.timestamp
                    val group = entry.group
                    val name = entry.name
                    val cond = entry.rating
                    val hasReminder = entry.hasReminder

                    // Meta row (group · relative)
                    val metaPaint = renderer.createTextPaint(12f, true, dim)
                    val relPaint = renderer.createTextPaint(12f, true, accent)
                    val rel = schedule.formatRelative(firstEventTime, nowMs)
                    val relW = relPaint.measureText(rel)

                    // The day label gets the width that is left after the right-aligned countdown
                    // and an 8dp gap.
                    CardTextRenderer.drawEllipsizedText(heroCanvas, metaPaint, CardTextRenderer.relativeDayLabel(schedule, entry, nowMs),
                        x, currentY, availW - relW - 8f * dp)
                    CardTextRenderer.drawEllipsizedText(heroCanvas, relPaint, rel,
                        widthPx.toFloat() - renderer.smallSpacing - relW, currentY, relW)
                    currentY += (metaPaint.fontMetrics.run { descent - ascent }) + 2f * dp

                    // Plan name (big), shrunk until it fits
                    val namePaint = renderer.createTextPaint(30f, true, accent)
                    // The name shrinks 1dp at a time until it fits the width or its size is no
                    // longer above 16dp times the font scale. A name that is still too wide is
                    // then drawn with the full width as its limit.
                    while (namePaint.measureText(name) > availW && namePaint.textSize > 16f * dp * renderer.fontScale) {
                        namePaint.textSize -= 1f * dp
                    }
                    CardTextRenderer.drawEllipsizedText(heroCanvas, namePaint, name,
                        x, currentY, availW)
                    currentY += (namePaint.fontMetrics.run { descent - ascent })

                    val bodyTextSize = 15f
                    // A separate item is built from the entry's fields for the body text, with 0
                    // in the seventh position.
                    val bodyPage = PlanItem(sid, firstEventTime, group, name, entry.summary, entry.details, 0, hasReminder)
                    val bodyPaint = renderer.createTextPaint(bodyTextSize, true, text)
                    val smallPaint2 = renderer.createTextPaint(11.5f, false, dim)

                    val nextPlans = schedule.entriesSince(nowMs)
                    // The count covers later plans in the same group as the shown plan, not every
                    // upcoming plan.
                    val moreCount = nextPlans.count { it.group == group && it.timestamp > firstEventTime }

                    // One small-text line is held back for the stars if the plan has a rating, and
                    // one for the "more" line if any exist.
                    val reserveH = (if (cond > 0) smallPaint2.fontMetrics.run { descent - ascent } else 0f) +
                            (if (moreCount > 0) smallPaint2.fontMetrics.run { descent - ascent } else 0f)
                    val availableForBodyH = heightPx.toFloat() - currentY - (10f * dp + reserveH)

                    // Two body lines when there is room for them, else one
                    val bodyLineHeightPx = bodyPaint.fontMetrics.run { descent - ascent }
                    // Two body lines are drawn only if both fit. For example, with 40px lines,
                    // 70px of space allows one line and 80px allows two.
                    val maxBodyLines = if (availableForBodyH >= bodyLineHeightPx * 2) 2 else 1

                    // The wrapped-text call returns the y after the body, so the stars start right
                    // below it.
                    currentY = renderer.drawWrappedText(heroCanvas, bodyPaint, bodyPage, theme, x, currentY, availW, maxBodyLines)

                    // Stars row
                    if (cond > 0) {
                        val starSize = smallPaint2.fontMetrics.run { descent - ascent } * 0.62f
                        // Ratings of 3 or more use the good colour, 2 uses caution, and 1 uses the
                        // dim colour.
                        val starColor = when {
                            cond >= 3 -> theme.good
                            cond == 2 -> theme.caution
                            else -> dim
                        }
                        var sx = x
                        val sy = currentY + 1f * dp
                        // One star is drawn per rating point, left to right with a 1.5dp gap, and
                        // each is centred in the small-text line.
                        repeat(cond) {
                            val sTop = sy + (smallPaint2.fontMetrics.run { descent - ascent } - starSize) / 2f
                            CardTextRenderer.drawStar(heroCanvas, sx, sTop, starSize, starColor)
                            sx += starSize + 1.5f * dp
                        }
                    }

                    // "+N more"
                    if (moreCount > 0) {
                        val morePaint = renderer.createTextPaint(11.5f, false, dim)
                        val moreLabel = (schedule.labels["more"] ?: "+%n more").replace("%n", moreCount.toString())
                        // The "more" line is anchored 10dp above the bottom edge, in the space
                        // held back above.
                        val moreY = heightPx.toFloat() - 10f * dp - (morePaint.fontMetrics.run { descent - ascent })
                        CardTextRenderer.drawEllipsizedText(heroCanvas, morePaint, moreLabel, x, moreY, availW)
                    }

                    listOf(BitmapWithLabel(heroBitmap, sid))
                }
            }
            val renderBitmap = PlanPages(bitmap, rowPages, 6)

            // Drop trailing rows until the bitmaps fit the budget, then scale the
            // background image down into whatever budget is left.
            var pages = renderBitmap.second
            // Cost is the sum of the row bitmaps' allocated bytes.
            var pagesCost = pages.sumOf { it.bitmap.allocationByteCount.toLong() }
            // Trailing rows are dropped while more than one is left and the rows plus 16 KiB go
            // over the budget. At least one row always stays.
            while (pages.size > 1 && pagesCost + 16L * 1024 > bitmapBudget) {
                pagesCost -= pages.last().bitmap.allocationByteCount
                pages = pages.dropLast(1)
            }
            // The background image gets what the rows left over, but never less than 16 KiB.
            val shareCap = maxOf(bitmapBudget - pagesCost, 16L * 1024)
            val shown = if (bitmap.allocationByteCount > shareCap) {
                // Both sides are scaled by the square root of the byte ratio, so the area, and
                // with it the byte count, shrinks to about the cap. A 1000×1000 image at four
                // times the cap becomes 500×500. Each side stays at least 1 pixel.
                val scale = maxOf(1, (bitmap.width * Math.sqrt(
                    shareCap.toDouble() / bitmap.allocationByteCount)).toInt())
                val h = maxOf(1, (bitmap.height * Math.sqrt(
                    shareCap.toDouble() / bitmap.allocationByteCount)).toInt())
                Bitmap.createScaledBitmap(bitmap, scale, h, true)
            } else {
                bitmap
            }
            // A new container is built only when either part was replaced. Identity checks tell
            // that apart cheaply.
            val final = if (shown !== renderBitmap.first || pages !== renderBitmap.second) {
                PlanPages(shown, pages, 6)
            } else {
                renderBitmap
            }

            val views = RemoteViews(context.packageName, R.layout.widget_plans)
            views.setImageViewBitmap(R.id.plansImage, final.first)
            // Tapping the widget background opens PrivacyConsentActivity in a new task.
            val tap = Intent(context, PrivacyConsentActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setOnClickPendingIntent(
                android.R.id.background,
                PendingIntent.getActivity(
                    context, 300, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
            // Bind each row bitmap to its slot and hide the unused slots; plan
            // rows open that plan.
            for (i in slotViewIds.indices) {
                // Slots are filled in row order. Slots past the last row are hidden, and rows past
                // the twentieth slot are not shown.
                val viewId = slotViewIds[i]
                val bmp = final.second.getOrNull(i)
                if (bmp == null) {
                    views.setViewVisibility(viewId, View.GONE)
                    continue
                }
                views.setViewVisibility(viewId, View.VISIBLE)
                views.setImageViewBitmap(viewId, bmp.bitmap)
                val rowId = bmp.label
                // Each plan slot gets its own request code, 400 plus its index, so the slots keep
                // separate pending intents that open their plan through the sid query parameter.
                val pi = if (rowId != null) {
                    PendingIntent.getActivity(context, 400 + i,
                        Intent(Intent.ACTION_VIEW, Uri.parse(
                            "planitearth://plan?sid=" + Uri.encode(rowId)))
                            .setPackage(context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                } else {
                    // Other rows reuse request code 300 with the same intent as the background
                    // tap, so they share that pending intent.
                    PendingIntent.getActivity(context, 300,
                        Intent(context, PrivacyConsentActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }
                views.setOnClickPendingIntent(viewId, pi)
            }
            try {
                // Each widget is sent its own views, so a rejection only affects that instance.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: IllegalArgumentException) {
                // The host may reject the views; skip this widget and go on.
                Log.w("PlansWidget", "widget $appWidgetId update rejected", e)
            }
        }

        // Schedule the next refresh.
        val midnight = java.util.Calendar.getInstance().apply {
            // The default wake time is 00:00:05 on the next local day, so day labels change just
            // after midnight.
            timeInMillis = nowMs
            add(java.util.Calendar.DAY_OF_YEAR, 1)
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 5)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val rows = schedule?.entries ?: emptyList()
        // Wake at the next day change, just after an upcoming plan starts, or when
        // its countdown label next changes (per minute in the last hour, per five
        // minutes in the last day, per day before that).
        var nextAt = midnight
        // Each future plan can pull the alarm earlier, either to 1s after it starts or to 500ms
        // after its countdown next changes.
        for (e in rows) {
            if (e.timestamp > nowMs) {
                val left = e.timestamp - nowMs
                val step = if (left <= 3_600_000) 60_000L else if (left <= 86_400_000) 300_000L else 86_400_000L
                // A countdown 90 minutes out uses the five-minute step. Since 5,400,000 % 300,000
                // is 0, a full step is used, and the wake is at now plus 300,500ms. At 60.5
                // minutes out the remainder is 30,000, so the wake comes 30.5s later.
                val untilChange = (left % step).let { if (it != 0L) it else step }
                nextAt = minOf(minOf(nextAt, e.timestamp + 1_000), untilChange + nowMs + 500)
            }
        }
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
            AlarmManager.RTC, nextAt,
            PendingIntent.getBroadcast(
                context, 301,
                Intent(context, PlansWidgetProvider::class.java).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
    }

    companion object {
        /**
         * Matched in onReceive and used as the action of the scheduled refresh broadcast.
         */
        private const val ACTION_REFRESH =
            "com.solriza.planitearth.widget.PLANS_REFRESH"

        /** Row image view ids, top to bottom. */
        @JvmField
        val slotViewIds = intArrayOf(
            R.id.slot0, R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4,
            R.id.slot5, R.id.slot6, R.id.slot7, R.id.slot8, R.id.slot9,
            R.id.slot10, R.id.slot11, R.id.slot12, R.id.slot13, R.id.slot14,
            R.id.slot15, R.id.slot16, R.id.slot17, R.id.slot18, R.id.slot19,
        )
    }
}
