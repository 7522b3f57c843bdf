package firmware

/** One section of an FX3 boot image: the bytes and the address they load to. */
class FirmwareSection(val address: Long, val data: ByteArray)

/** A parsed FX3 boot image: its sections and the address execution starts at. */
class FirmwareImage(val sections: List<FirmwareSection>, val firmwareAddress: Long)
