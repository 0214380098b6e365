/*
 * Singleton transition for String-keyed animated banner content: the incoming banner fades in over
 * 300 ms while the outgoing one fades out over the same 300 ms, giving a cross-fade.
 */
package com.velvavan.guard.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object StageBannerTransition : (AnimatedContentTransitionScope<String>) -> ContentTransform {
    override fun invoke(transitionScope: AnimatedContentTransitionScope<String>): ContentTransform =
        fadeIn(tween(300)) togetherWith fadeOut(tween(300))
}
