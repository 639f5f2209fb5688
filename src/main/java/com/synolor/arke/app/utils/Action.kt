/*
 * Declares a source-retained annotation with an optional description string.
 */
package com.synolor.arke.app.utils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class Action(val desc: String = "")
