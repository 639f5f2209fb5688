package com.synolor.arke.app.utils

object StackTraceUtil {
    /**
     * The first [max] frames whose class name starts with [classPrefix], or of any class when it
     * is null.
     */
    fun getCroppedStackTrace(
        trace: Array<out StackTraceElement?>,
        classPrefix: String?,
        max: Int
    ): List<StackTraceElement?> =
        trace.filter { classPrefix == null || it?.className?.startsWith(classPrefix) == true }.take(max)
}
