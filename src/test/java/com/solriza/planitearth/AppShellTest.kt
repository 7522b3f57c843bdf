package com.solriza.planitearth

import android.app.Activity
import android.net.Uri
import android.provider.DocumentsContract
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private fun plan(sid: String, day: String) = PlanItem(sid, 0L, day, sid, "", "", 0, false)

    @Test
    fun widgetCountdownsFollowTheLabelTemplates() {
        val schedule = ExposureCalculator.parseSchedule(JSONObject().put("labels", JSONObject(mapOf("in" to "dans %t"))))
        assertEquals("now", schedule.formatRelative(59_999, 0))
        assertEquals("dans 45m", schedule.formatRelative(45 * 60_000L, 0))
        assertEquals("dans 2h 30m", schedule.formatRelative(150 * 60_000L, 0))
        // Days use their own template, without the "in" one.
        assertEquals("in 2d", schedule.formatRelative(50 * 3_600_000L, 0))
    }

    @Test
    fun widgetPageTakesPlansWhileTheirRowsAndDayLabelsFit() {
        val plans = listOf(plan("a", "2026-01-01"), plan("b", "2026-01-01"), plan("c", "2026-01-02"), plan("d", "2026-01-02"))
        // Header 10, a day label 20 and a plan row 30: a, b (60 + 30), then c needs 20 + 30 more.
        val page = CardTextRenderer.fitItemsToWidth(10f, plans, 30f, 20f, 140f, emptyList())
        assertEquals(listOf("a", "b", "c"), page.map { it.sid })
        // No more than 20 rows in all, day labels included.
        val many = (1..30).map { plan("p$it", "2026-01-01") }
        assertEquals(18, CardTextRenderer.fitItemsToWidth(0f, many, 1f, 1f, 1000f, emptyList()).size)
    }

    @Test
    fun proImportPathsResolveInsideThePickedTree() {
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/media/x")
        assertEquals("primary:Android/media/x", DocumentTreeHelper.resolveTreePath(tree, ""))
        assertEquals("primary:Android/media/x/PFT/plans", DocumentTreeHelper.resolveTreePath(tree, "/PFT/plans/"))
    }

    @Test
    fun photoPickWithoutAPickerAppFailsAndFreesTheSlot() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val picker = PhotoPicker(activity)
        val first = Reply()
        picker.pickPhoto(23073, first)
        assertEquals("NO_PICKER", first.code)
        assertNull(picker.pendingResult)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        picker.pickPhoto(23074, Reply())
        val second = Reply()
        picker.pickPhoto(23074, second)
        assertEquals("BUSY", second.code)
    }
}
