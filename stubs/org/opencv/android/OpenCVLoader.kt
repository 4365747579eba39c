/*
 * Stand-in for OpenCV's Android loader (org.opencv:opencv), whose natives are built for Android
 * devices only. The OpenCV classes come from org.openpnp:opencv, whose desktop natives this loads.
 */
package org.opencv.android

object OpenCVLoader {
    /** True once the natives are loaded; false when they cannot be (the callers then go without). */
    @JvmStatic
    fun initLocal(): Boolean = loaded

    private val loaded: Boolean by lazy {
        try {
            nu.pattern.OpenCV.loadLocally()
            true
        } catch (error: Throwable) {
            false
        }
    }
}
