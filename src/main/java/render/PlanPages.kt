package render

import android.graphics.Bitmap
import com.solriza.planitearth.BitmapWithLabel

/** The widget's background image (first) and its row images (second). */
class PlanPages(val first: Bitmap, val second: List<BitmapWithLabel>, val kind: Int)
