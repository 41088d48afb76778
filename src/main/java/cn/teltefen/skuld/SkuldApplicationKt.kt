@file:JvmName("SkuldApplicationKt")

package cn.teltefen.skuld

import android.content.Context

/**
 * The cast fails unless the manifest's application class is SkuldApplication.
 */
val Context.skuld: SkuldApplication
    get() = applicationContext as SkuldApplication
