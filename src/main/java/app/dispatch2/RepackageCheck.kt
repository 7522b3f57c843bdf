package app.dispatch2

/** What one integrity inspection found: its flags and the values they were judged on. */
class RepackageCheck {
    val flags = ArrayList<String>()
    var appClass: String? = null
    var label: String? = null
    var versionName: String? = null
    var versionCode: Long? = null
    var signaturePm: String? = null
    var signatureFile: String? = null
    var installer: String? = null
}
