/*
 * Marker annotation with an optional description, kept only in source.
 */
package com.synolor.arke.app.utils

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class OneOnOneCall(val desc: String = "")
