package app.bridge

import android.content.Context
import com.solriza.planitearth.CancelGate
import com.solriza.planitearth.DispatchLambda
import com.solriza.planitearth.ExportOutcome
import com.solriza.planitearth.ExposureCalculator

// The capture export (detection, SER, AVI and trail composite) is not part of this code: no details
// are produced, and the caller replies with a null map.
fun ExposureCalculator.exportCapture(
    activity: Context, uri: String?, path: String?, name: String?, colorizeMonoSun: Boolean,
    solarTarget: Boolean, exportSer: Boolean, exportAvi: Boolean, createTrailComposite: Boolean,
    subject: String, mirroring: String, minimumObjectPixels: Int?, alignOnDisc: Boolean,
    progress: DispatchLambda, cancel: CancelGate,
): ExportOutcome? = null
