// Stand-in for WorkManager's NetworkRequestCompat: holds a NetworkRequest, or null, untyped.
package androidx.work.impl.utils

class NetworkRequestCompat(val networkRequest: Any?)
