package com.synolor.arke.app.utils

import kotlin.annotation.AnnotationRetention

/**
 * SOURCE retention: a source-only marker that is absent at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class Update(val desc: String = "")
