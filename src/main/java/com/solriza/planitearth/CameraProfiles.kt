/*
 * Turns a connected USB camera into a flat map of capability values keyed by string, for callers
 * that drive or display the camera. buildCameraProperties first asks ParameterProgramRegistry for
 * a bundled program and, if one exists, reads every value from its sensor and capabilities JSON.
 * Otherwise it combines findProfile with per-vendor rules from DeviceRegistry, PlayerOneCamera,
 * ToupTekCamera and QhyCameras, chosen by vendor and product ID. findProfile uses the same
 * precedence: bundled program first, then the vendor-specific lookup, the built-in cameraProfiles
 * table, and finally catalogue JSON for vendor 0x03C3. isSupported, isUsb3Host and
 * buildDisplayName are standalone helpers over the same registries and name tables.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.Build
import org.json.JSONException
import java.util.Locale

/**
 * Its only state is the read-only lookup tables declared at the end, so its methods can be called
 * in any order.
 */
object CameraProfiles {
    /**
     * Both paths return the same keys, except that only the fallback map has minGain. The bundled
     * path throws JSONException when an expected key is missing. The fallback path never throws
     * for a missing value and instead leaves it null, 0, false or empty.
     */
    @Throws(JSONException::class)
    fun buildCameraProperties(device: UsbDevice, usbConnection: UsbDeviceConnection?): Map<String, Any?> {
        // A bundled program takes precedence over every rule below. Adding one for a
        // vendor/product pair replaces all vendor-specific handling for that device.
        val bundledProgram = ParameterProgramRegistry.findProgram(device.vendorId, device.productId)
        if (bundledProgram != null) {
            val sensor = bundledProgram.sensor
            val capabilities = bundledProgram.capabilities
            // Reading the serial number can throw, for example SecurityException on newer Android
            // releases without permission. runCatching turns any failure into null.
            val serialNumber = runCatching { device.serialNumber }.getOrNull()
            // Null when there is no connection or the descriptors are too short. This one value
            // fills both USB3 keys.
            val usb3 = isUsb3Host(usbConnection)
            // Keys are bins written as strings. Key "1" must exist for widthBlock, and every value
            // in bins needs its own entry, or getInt throws.
            val widthBlocks = capabilities.getJSONObject("widthBlocksByBin")
            // Here id is fixed at 0 and driverSchema at 5. wholeOnlyBins lists every bin when the
            // capabilities mark the sensor as not windowable, and no bins otherwise.
            return mapOf(
                "name" to bundledProgram.model,
                "id" to 0,
                "usbDeviceId" to device.deviceId,
                "serialNumber" to serialNumber,
                "maxWidth" to sensor.getInt("width"),
                "maxHeight" to sensor.getInt("height"),
                "isColor" to (sensor.getInt("serColorId") != 0),
                "bitDepth" to sensor.getInt("bits"),
                "pixelSizeUm" to sensor.getDouble("pixelUm"),
                "isUsb3Camera" to usb3,
                "isUsb3Host" to usb3,
                "isCooled" to capabilities.getBoolean("cooled"),
                "formats" to PixelFormatCompanion.supportedFormats(
                    sensor.getInt("serColorId") != 0,
                    16 in bundledProgram.ints("depths")
                ),
                "canDriveDirectly" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),
                "depths" to bundledProgram.ints("depths"),
                "bins" to bundledProgram.ints("bins"),
                "positionableRoi" to capabilities.getBoolean("positionable"),
                "maxGain" to capabilities.getInt("maxGain"),
                "maxOffset" to capabilities.getInt("maxOffset"),
                "canAdjustOffset" to capabilities.getBoolean("offset"),
                "initialOffset" to capabilities.getInt("initialOffset"),
                "widthBlock" to widthBlocks.getInt("1"),
                "widthBlocksByBin" to bundledProgram.ints("bins")
                    .associateWith { widthBlocks.getInt(it.toString()) },
                "hardwareBins" to bundledProgram.ints("hardwareBins"),
                "raw16Bins" to bundledProgram.ints("raw16Bins"),
                "wholeOnlyBins" to if (capabilities.getBoolean("windowable")) emptyList<Int>() else bundledProgram.ints("bins"),
                "monoBin" to capabilities.getBoolean("monoBin"),
                "canLimitFrameRate" to capabilities.getBoolean("frameLimit"),
                "tunableLink" to capabilities.getBoolean("tunableLink"),
                "bandwidthChoices" to bundledProgram.ints("bandwidthChoices"),
                "bandwidthDepths" to bundledProgram.ints("bandwidthDepths"),
                "minExposureUs" to capabilities.getLong("minExposureUs"),
                "maxExposureUs" to capabilities.getLong("maxExposureUs"),
                "driverSchema" to 5,
                "profileRevision" to bundledProgram.revision
            )
        }
        // These flags steer most fields below. isAsi6200 is tested first in most of the when
        // blocks and conditions, so that one product overrides its vendor's general rules.
        val qhy = device.vendorId == 0x1618
        val touptek = device.vendorId == 0x0547
        val isAsi6200 = device.vendorId == 0x03C3 && device.productId == 0x620A
        // Runs only with an open connection and a device QhyCameras reports as drivable, and
        // always before findProfile. Its return value is discarded.
        if (qhy && usbConnection != null && QhyCameras.isDrivable(device)) {
            QhyCameras.detectColour(
                usbConnection,
                device.productId,
                runCatching { device.productName }.getOrNull()
            )
        }
        // May be null. Every profile-derived entry below then falls back to null, 0, false or a
        // vendor default.
        val profile = findProfile(device.vendorId, device.productId)
        val usb3 = isUsb3Host(usbConnection)
        // Without a profile, the name is the vendor name or the default prefix, followed by the
        // product ID as four uppercase hex digits; product 0x00AB gives " 00AB (unrecognised)"
        // after the prefix.
        val productName = profile?.name ?: buildString {
            append(vendorNames[device.vendorId] ?: "ZWO")
            append(" %04X (unrecognised)".format(device.productId))
        }
        return mapOf(
            "name" to productName,
            "id" to 0,
            "usbDeviceId" to device.deviceId,
            "serialNumber" to runCatching { device.serialNumber }.getOrNull(),
            "maxWidth" to profile?.maxWidth,
            "maxHeight" to profile?.maxHeight,
            "isColor" to profile?.isColor,
            "bitDepth" to profile?.bitDepth,
            "pixelSizeUm" to profile?.pixelSizeUm,
            "isUsb3Camera" to usb3,
            "isUsb3Host" to usb3,
            "isCooled" to (if (isAsi6200) true else null),
            "formats" to PixelFormatCompanion.supportedFormats(
                profile?.isColor == true,
                if (!isAsi6200) {
                    // && binds tighter than ||. 16-bit formats are offered when vendor 0xA0A0
                    // lists depth 16, when vendor 0x03C3 lists depth 16 in DeviceRegistry, or for
                    // any qhy or touptek device with a profile. ASI6200 always gets them.
                    device.vendorId == 0xA0A0 &&
                            PlayerOneCamera.supportedBitDepths(device.productId)
                                .contains(16) ||
                            device.vendorId == 0x03C3 &&
                            DeviceRegistry.getSupportedBitDepths(device.productId).contains(16) ||
                            (qhy || touptek) && profile != null
                } else true
            ),
            "canDriveDirectly" to (
                        profile?.hasAdvancedFeatures == true &&
                                (!isAsi6200 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ),
            "depths" to when {
                // Branch order matters. The fourth condition parses as (!qhy && !touptek) ||
                // profile == null, so only qhy or touptek devices with a profile reach the final 8
                // and 16. For vendor 0x03C3, an empty registry list falls back to 8 only.
                isAsi6200 -> listOf(8, 16)
                device.vendorId == 0xA0A0 -> PlayerOneCamera.supportedBitDepths(device.productId)
                device.vendorId == 0x03C3 -> DeviceRegistry.getSupportedBitDepths(device.productId)
                    .ifEmpty { listOf(8) }
                !qhy && !touptek || profile == null -> listOf(8)
                else -> listOf(8, 16)
            },
            "bins" to when {
                isAsi6200 -> listOf(1, 2, 3, 4)
                device.vendorId == 0xA0A0 -> PlayerOneCamera.supportedBins(device.productId)
                // Reached by vendors other than 0xA0A0 that are neither qhy nor touptek, or that
                // have no profile. Among these, only vendor 0x03C3 with a profile gets
                // DeviceRegistry binnings; everything else is limited to bin 1.
                !qhy && !touptek || profile == null ->
                    if (device.vendorId == 0x03C3 && profile != null) {
                        DeviceRegistry.getSupportedBinnings(device.productId)
                    } else {
                        listOf(1)
                    }
                else -> listOf(1, 2, 3, 4)
            },
            "positionableRoi" to (
                        isAsi6200 ||
                                device.vendorId == 0x03C3 &&
                                device.productId == 0x174B &&
                                DeviceRegistry.hasAdvancedFeatures(device.productId) ||
                                device.vendorId == 0xA0A0 &&
                                PlayerOneCamera.profiles()
                                    .firstOrNull { it.productId == device.productId }
                                    ?.windowRecording != null ||
                                (qhy || touptek) && profile != null
                        ),
            "maxGain" to (profile?.maxGain ?: 0),
            "minGain" to (profile?.minGain ?: 0),
            "maxOffset" to (profile?.maxOffset ?: 0),
            "canAdjustOffset" to (profile?.adjustableOffset ?: false),
            "initialOffset" to (profile?.initialOffset ?: 30),
            "widthBlock" to when {
                // Width alignment in pixels. Vendor 0x03C3 uses 8 for products 0x676C and 0x174B
                // and 4 for the rest.
                isAsi6200 -> 8
                device.vendorId == 0x03C3 -> if (
                    device.productId == 0x676C ||
                    device.productId == 0x174B
                ) 8 else 4
                // Uses the profile's widthBlock when positive, else its alignX, else 1, and never
                // goes below 4. With widthBlock 0 and alignX 8 this gives 8; with no matching
                // profile it gives maxOf(1, 4) = 4.
                device.vendorId == 0xA0A0 -> maxOf(
                    PlayerOneCamera.profiles()
                        .firstOrNull { it.productId == device.productId }
                        ?.let { camera ->
                            camera.widthBlock.takeIf { width -> width > 0 } ?: camera.alignX
                        } ?: 1,
                    4
                )
                else -> 4
            },
            "widthBlocksByBin" to when {
                // ASI6200 needs 8-pixel alignment at every bin from 1 to 4. Vendors other than
                // 0x03C3 and ASI6200 get an empty map, so only widthBlock applies to them.
                isAsi6200 -> (1..4).associateWith { 8 }
                device.vendorId == 0x03C3 -> DeviceRegistry
                    .getSupportedBinnings(device.productId)
                    .associateWith { mode ->
                        when {
                            // For product 0x676C, odd bins need 8 and even bins 4. Binnings [1, 2,
                            // 3, 4] give {1=8, 2=4, 3=8, 4=4}.
                            device.productId == 0x676C && mode % 2 != 0 -> 8
                            device.productId == 0x174B -> 8
                            else -> 4
                        }
                    }
                else -> emptyMap<Int, Int>()
            },
            "hardwareBins" to when {
                // For ASI6200, bins 2 to 4 are listed as hardware bins. Vendor 0xA0A0 lists only
                // bin 2, and only when the profile has a sensorBin8Recording.
                isAsi6200 -> listOf(2, 3, 4)
                device.vendorId == 0xA0A0 -> PlayerOneCamera
                    .profiles()
                    .firstOrNull { it.productId == device.productId }
                    ?.let { camera ->
                        buildList {
                            if (camera.sensorBin8Recording != null) add(2)
                        }
                    } ?: emptyList<Int>()
                else -> emptyList<Int>()
            },
            "raw16Bins" to when {
                isAsi6200 -> listOf(1, 2, 3, 4)
                // Vendor 0xA0A0 builds the list from recorded capabilities. A profile with both
                // raw16 recordings and supported bins [1, 2, 4] yields [1, 2, 4]. A profile with
                // only raw16BinnedRecording yields [2, 4], and a missing profile yields an empty
                // list.
                device.vendorId == 0xA0A0 -> PlayerOneCamera
                    .profiles()
                    .firstOrNull { it.productId == device.productId }
                    ?.let { camera ->
                        buildList {
                            if (camera.raw16Recording != null) add(1)
                            if (camera.raw16BinnedRecording != null) {
                                addAll(
                                    PlayerOneCamera.supportedBins(device.productId)
                                        .filter { it > 1 }
                                )
                            }
                        }
                    } ?: emptyList<Int>()
                (qhy || touptek) && profile != null -> listOf(1, 2, 3, 4)
                // Vendor 0x03C3 allows 16-bit at every supported binning when DeviceRegistry lists
                // depth 16, and at none otherwise.
                device.vendorId == 0x03C3 -> {
                    if (
                        DeviceRegistry
                            .getSupportedBitDepths(device.productId)
                            .contains(16)
                    ) {
                        DeviceRegistry.getSupportedBinnings(device.productId)
                    } else emptyList<Int>()
                }
                else -> emptyList<Int>()
            },
            "wholeOnlyBins" to when {
                isAsi6200 -> emptyList<Int>()
                // Matches when vendor 0x03C3 has a profile and its capture-settings entry is
                // missing, or is neither enabled nor has 1 among its exposure steps. The let
                // yields null or false in those cases, so the != true test passes and every
                // binning is whole-frame only.
                device.vendorId == 0x03C3 &&
                        profile != null &&
                        DeviceRegistry.getCaptureSettings()
                            .firstOrNull { it.frameRate == device.productId }
                            ?.let { capture ->
                                capture.enabled ||
                                        1 in capture.exposureSteps
                            } != true ->
                    DeviceRegistry.getSupportedBinnings(device.productId)

                // The profile's wholeOnlyBins is copied to a list; a missing profile or a null set
                // both give an empty list.
                device.vendorId == 0xA0A0 -> PlayerOneCamera
                    .profiles()
                    .firstOrNull { it.productId == device.productId }
                    ?.wholeOnlyBins
                    ?.toList() ?: emptyList<Int>()
                else -> emptyList<Int>()
            },
            "monoBin" to (
                        isAsi6200 ||
                                device.vendorId == 0xA0A0 &&
                                PlayerOneCamera.profiles()
                                    .firstOrNull { it.productId == device.productId }
                                    ?.monoBinModes?.isNotEmpty() == true
                        ),
            "canLimitFrameRate" to (
                        isAsi6200 ||
                                device.vendorId == 0xA0A0 &&
                                PlayerOneCamera.hasRecordedLimit(device.productId) ||
                                (qhy || touptek) && profile != null ||
                                device.vendorId == 0x03C3 &&
                                device.productId == 0x676C
                        ),
            "tunableLink" to (
                        isAsi6200 ||
                                device.vendorId == 0xA0A0 &&
                                PlayerOneCamera.hasRecordedLimit(device.productId) ||
                                qhy && profile != null ||
                                touptek &&
                                ToupTekCamera.getSupportedBitDepths(device.productId, 8).size > 1 ||
                                device.vendorId == 0x03C3 &&
                                DeviceRegistry.getCaptureSettings()
                                    .firstOrNull { it.frameRate == device.productId }
                                    ?.let { it.autoExposure || it.enabled } == true
                        ),
            "bandwidthChoices" to when {
                // Bandwidth percentages. ASI6200 and product 0x174B start at 40, the default list
                // starts at 35, touptek takes its list from ToupTekCamera, and product 0x676C uses
                // QualityLevels.
                isAsi6200 || device.vendorId == 0x03C3 &&
                        device.productId == 0x174B ->
                    listOf(40, 50, 60, 70, 80, 90, 100)
                touptek ->
                    ToupTekCamera.getSupportedBitDepths(device.productId, 8)
                device.vendorId == 0x03C3 && device.productId == 0x676C ->
                    QualityLevels.qualityLevels
                else -> listOf(35, 50, 60, 70, 80, 90, 100)
            },
            "bandwidthDepths" to if (touptek) listOf(8) else listOf(8, 16),
            "minExposureUs" to when {
                // Null means no minimum is known. Vendor 0x03C3 gets 32 µs only when its
                // capture-settings entry has autoExposure or enabled set. Vendor 0xA0A0 gets 10 µs
                // only for the three listed products.
                isAsi6200 -> 32L
                device.vendorId == 0x03C3 -> DeviceRegistry.getCaptureSettings()
                    .firstOrNull { it.frameRate == device.productId }
                    ?.let { capture ->
                        if (capture.autoExposure || capture.enabled) 32L else null
                    }
                device.vendorId == 0xA0A0 -> when (device.productId) {
                    0x4281, 0x5331, 0x5850 -> 10L
                    else -> null
                }
                else -> null
            },
            "maxExposureUs" to when {
                // Values are in microseconds: 2_000_000_000 is 2000 s and 3_000_000 is 3 s. A
                // result of 0 means no maximum was found. Vendors not matched above go through
                // DeviceRegistry's capture settings.
                isAsi6200 -> 2_000_000_000L
                device.vendorId == 0xA0A0 ->
                    PlayerOneCamera.profiles()
                        .firstOrNull { it.productId == device.productId }
                        ?.let(PlayerOneCamera::maxExposureUs)
                        ?: 0L
                qhy -> if (profile == null) 0L else 3_000_000L
                touptek -> if (profile == null) 0L else 3_000_000L
                else -> DeviceRegistry.getCaptureSettings()
                    .firstOrNull { it.frameRate == device.productId }
                    ?.let(DeviceRegistry::getMaxExposure)
                    ?: 0L
            }
        )
    }

    /**
     * A bundled program makes any device supported. Vendor 0x03C3 is accepted for every product
     * not in knownProductIds, without any profile. Vendors 0xA0A0, 0x0547 and 0x1618 need a model
     * lookup to succeed, and any other vendor is rejected.
     */
    fun isSupported(vid: Int, pid: Int): Boolean =
        ParameterProgramRegistry.findProgram(vid, pid) != null ||
                vid == 0x03C3 && pid !in knownProductIds ||
                vid == 0xA0A0 && PlayerOneCamera.profiles()
                    .firstOrNull { it.productId == pid }?.model != null ||
                vid == 0x0547 && ToupTekCamera.findModel(pid) != null ||
                vid == 0x1618 && (
                        QhyCameras.resolveModel(pid) != null ||
                                QhyCameras.catalogModelFor(pid) != null
                                )

    /**
     * Returns null rather than false when the answer cannot be read, so callers can tell "unknown"
     * from "USB 2".
     */
    fun isUsb3Host(connection: UsbDeviceConnection?): Boolean? {
        val descriptors = connection?.rawDescriptors ?: return null
        if (descriptors.size < 4) return null
        // Bytes 2 and 3 of a USB device descriptor hold the little-endian bcdUSB version. The
        // bytes 0x00, 0x03 give 0x0300, which returns true; 0x10, 0x02 give 0x0210, which returns
        // false.
        val usbVersion = (
                (descriptors[3].toInt() and 0xFF) shl 8
                        ) or (descriptors[2].toInt() and 0xFF)
        return usbVersion >= 0x0300
    }

    /**
     * Returns null when no source knows the device or the catalogue data fails validation. It
     * throws JSONException only from a bundled program's conversion.
     */
    @Throws(JSONException::class)
    fun findProfile(vid: Int, pid: Int): CameraModel? {
        ParameterProgramRegistry.findProgram(vid, pid)?.let { program ->
            return program.toConfig()
        }
        when (vid) {
            // For vendor 0x1618, bit depth is fixed at 12 and a nonzero bayer value marks a colour
            // sensor. An unknown product falls through to the final null without consulting
            // cameraProfiles.
            0x1618 -> QhyCameras.resolveModel(pid)?.let { model ->
                return CameraModel(
                    name = model.name,
                    maxWidth = model.width,
                    maxHeight = model.height,
                    bitDepth = 12,
                    pixelSizeUm = model.scale,
                    isColor = model.bayer != 0,
                    hasAdvancedFeatures = true,
                    bayerId = model.bayer,
                    maxGain = model.gainLimit,
                    maxOffset = model.revision,
                    adjustableOffset = model.revision > 0
                )
            }
            // For vendor 0x0547, an unknown product likewise ends at the final null.
            0x0547 -> ToupTekCamera.findModel(pid)?.let { model ->
                return model.toConfig()
            }
            else -> {
                // The built-in table wins over catalogue data. A product listed in both uses the
                // table entry.
                cameraProfiles[vid to pid]?.let { return it }
                if (vid == 0x03C3 && DeviceRegistry.hasProfile(pid)) {
                    // The first catalogue table whose "product" equals the product ID is used.
                    // Missing tables or a missing sensor object give null, not a partial profile.
                    val table = CatalogueTables.tablesForModelId(vid)
                        .firstOrNull { it.optInt("product") == pid }
                        ?: return null
                    val sensor = table.optJSONObject("sensor") ?: return null
                    val width = sensor.optInt("width")
                    val height = sensor.optInt("height")
                    val bits = sensor.optInt("bits")
                    // optDouble returns NaN for a missing key. The isFinite check therefore
                    // rejects an absent pixel size, just as optInt's 0 is rejected for missing
                    // dimensions or bits.
                    val pixelUm = sensor.optDouble("pixelUm")
                    if (width <= 0 || height <= 0 || bits <= 0 ||
                        !pixelUm.isFinite() || pixelUm <= 0.0
                    ) {
                        return null
                    }
                    // Defaults to "none", so a sensor without a bayer key is treated as
                    // monochrome. Case is ignored through a root-locale lowercase.
                    val bayer = sensor
                        .optString("bayer", "none")
                        .lowercase(Locale.ROOT)
                    val isColour = bayer != "none"
                    // Only these four patterns map to an ID, so a colour sensor with any other
                    // pattern string returns null instead of guessing.
                    val bayerId = mapOf(
                        "rggb" to 8,
                        "grbg" to 9,
                        "gbrg" to 10,
                        "bggr" to 11
                    )[bayer]
                    if (isColour && bayerId == null) return null
                    val controls = table
                        .optJSONObject("metadata")
                        ?.optJSONArray("controls")
                    var gainMaximum = 0
                    var offsetMaximum = 0
                    if (controls != null) {
                        // Entries that are not objects are skipped. If several controls share a
                        // name, the last one wins, and a missing maximum counts as 0.
                        for (index in 0 until controls.length()) {
                            val control = controls.optJSONObject(index) ?: continue
                            when (control.optString("name")) {
                                "Gain" -> gainMaximum = control.optInt("maximum", 0)
                                "Offset" -> offsetMaximum = control.optInt("maximum", 0)
                            }
                        }
                    }
                    // Drivable cameras ignore the catalogue maxima and get gain 400, offset 240,
                    // an adjustable offset and initial offset 1. The others keep the catalogue
                    // values with initial offset 30.
                    val canDrive = DeviceRegistry.hasAdvancedFeatures(pid)
                    return CameraModel(
                        name = table.optString("model"),
                        maxWidth = width,
                        maxHeight = height,
                        bitDepth = bits,
                        pixelSizeUm = pixelUm,
                        isColor = isColour,
                        hasAdvancedFeatures = canDrive,
                        bayerId = bayerId ?: 0,
                        maxGain = if (canDrive) 400 else gainMaximum,
                        maxOffset = if (canDrive) 240 else offsetMaximum,
                        adjustableOffset = canDrive,
                        initialOffset = if (canDrive) 1 else 30
                    )
                }
            }
        }
        return null
    }

    /**
     * Returns null for any vendor missing from vendorNames, even if a manufacturer name is
     * supplied.
     */
    fun buildDisplayName(
        vendorId: Int,
        productId: Int,
        manufacturerName: String?
    ): String? {
        val manufacturer = vendorNames[vendorId] ?: return null
        // The elvis applies to the whole when. A vendor 0x1618 product missing from productNames
        // also falls back to manufacturerName. A blank or null manufacturerName leaves only the
        // vendor name, and the join then adds no trailing space.
        val product = when (vendorId) {
            0x1618 -> productNames[productId]
            else -> null
        } ?: if (manufacturerName.isNullOrBlank()) null else manufacturerName

        return listOfNotNull(manufacturer, product).joinToString(" ")
    }

    /** ZWO product IDs that are not supported on the vendor ID alone. */
    val knownProductIds: Set<Int> = setOf(
        0x1F01,
        0x1F02,
        0x1F10,
    )

    /**
     * Vendor 0x03C3 is absent here, so buildDisplayName returns null for it and
     * buildCameraProperties uses its default prefix instead.
     */
    val vendorNames = mapOf(
        0xA0A0 to "Player One",
        0x1618 to "QHYCCD"
    )

    /** QHYCCD model names by USB product ID. */
    val productNames = mapOf(
        0x0179 to "QHY5III178M",
        0x0678 to "QHY678",
        0x0679 to "QHY678",
        0x0715 to "QHY715",
        0x0716 to "QHY715"
    )

    /** Built-in sensor profiles keyed by USB vendor and product ID. */
    val cameraProfiles: Map<Pair<Int, Int>, CameraModel> =
        mapOf(
            // ZWO cameras
            (0x03C3 to 0x676C) to CameraModel("ZWO ASI676MM",       3552, 3552, 12,  2.0,  false, true,  maxGain = 600, maxOffset = 200, adjustableOffset = true),
            (0x03C3 to 0x676D) to CameraModel("ZWO ASI676MC",       3552, 3552, 12,  2.0,  true,  false, bayerId = 8),
            (0x03C3 to 0x620A) to CameraModel("ZWO ASI6200MC Pro",  9576, 6388, 16,  3.76, true,  true,  bayerId = 8, maxGain = 700, maxOffset = 200, adjustableOffset = true, initialOffset = 1),
            // Player One cameras
            (0xA0A0 to 0x5331) to CameraModel("Player One Saturn-M SQR", 3008, 3008, 14, 3.76, false, true, maxGain = 600, maxOffset = 1500, adjustableOffset = true, initialOffset = 35),
            (0xA0A0 to 0x4281) to CameraModel("Player One Apollo 428M MAX", 3216, 2208, 12, 4.5, false, true, maxGain = 550, maxOffset = 1000, adjustableOffset = true, initialOffset = 12),
            (0xA0A0 to 0x5850) to CameraModel("Player One Uranus-C", 3856, 2180, 12, 2.9, true, true, bayerId = 8, maxGain = 750, maxOffset = 250, adjustableOffset = true, initialOffset = 3),
            // ToupTek cameras
            *ToupTekCamera.cameras.associate { model ->
                (0x0547 to model.id) to CameraModel(
                    name = model.modelName ?: "",
                    maxWidth = model.sensorWidth,
                    maxHeight = model.sensorHeight,
                    bitDepth = 12,
                    pixelSizeUm = model.pixelSize,
                    isColor = model.serColorId != 0,
                    hasAdvancedFeatures = true,
                    bayerId = model.serColorId,
                    maxGain = model.maxGain,
                    maxOffset = 0,
                    minGain = model.warmupFrames
                )
            }.toList().toTypedArray()
        )
}
