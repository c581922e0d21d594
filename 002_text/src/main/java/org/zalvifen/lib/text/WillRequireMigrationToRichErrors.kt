/*
 * Opt-in marker annotation, kept in binaries, that makes users of the error types it marks
 * explicitly acknowledge them.
 */
package org.zalvifen.lib.text

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
@RequiresOptIn
annotation class WillRequireMigrationToRichErrors
