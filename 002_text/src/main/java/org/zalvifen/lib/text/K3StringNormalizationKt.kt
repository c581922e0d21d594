/*
 * Normalizes K3Strings and Strings with the default Normalizer and uses its quick check to skip
 * the work when the answer is already YES. The full path decomposes the atoms, with compatibility
 * mappings when the form asks for them, then reorders them, and composes only for composing forms.
 */
@file:JvmName("K3StringNormalizationKt")

package org.zalvifen.lib.text

import org.zalvifen.lib.text.unicode.NormalizationForm
import org.zalvifen.lib.text.unicode.Normalizer
import org.zalvifen.lib.text.unicode.Normalizer.QuickCheckResult

fun K3String.normalize(form: NormalizationForm): K3String {
  val normalizer = Normalizer.default()
  // A YES returns the same instance with no new atoms built.
  if (normalizer.quickCheck(this, form) == QuickCheckResult.YES) return this
  return normalizeUnchecked(normalizer, form)
}

fun String.normalize(form: NormalizationForm): String {
  return asK3String().normalize(form).toText()
}

fun K3String.isNormalized(form: NormalizationForm): Boolean {
  val normalizer = Normalizer.default()
  return when (normalizer.quickCheck(this, form)) {
    QuickCheckResult.YES -> true
    QuickCheckResult.NO -> false
    // MAYBE is settled by normalizing in full and comparing the result, while NO returns false
    // without that work.
    QuickCheckResult.MAYBE -> this == normalizeUnchecked(normalizer, form)
  }
}

fun String.isNormalized(form: NormalizationForm): Boolean {
  return asK3String().isNormalized(form)
}

private fun K3String.normalizeUnchecked(normalizer: Normalizer, form: NormalizationForm): K3String {
  val newAtoms = mutableListOf<Int>()
  normalizer.decomposeTo(newAtoms, this, form.compatibility)
  normalizer.reorder(newAtoms)
  if (!form.composition) return K3String.fromUnchecked(newAtoms.toIntArray())
  return K3String.fromUnchecked(normalizer.compose(newAtoms.toIntArray()))
}
