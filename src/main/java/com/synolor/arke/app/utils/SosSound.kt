/*
 * Source-only marker annotation holding free-form description and type strings.
 */
package com.synolor.arke.app.utils

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class SosSound(
	val desc: String = "",
	val type: String = ""
	)
