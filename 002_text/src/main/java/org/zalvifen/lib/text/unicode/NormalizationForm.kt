/*
 * Lists the four normalization forms, each flagged by whether it composes and whether it uses
 * compatibility mappings.
 */
package org.zalvifen.lib.text.unicode

/**
 * Declaration order matters, because Normalizer.quickCheck uses the ordinal to pick a two-bit
 * field, so moving entries changes which bits are read.
 */
enum class NormalizationForm(val composition: Boolean, val compatibility: Boolean) {
	NFD(composition = false, compatibility = false),
	NFKD(composition = false, compatibility = true),
	NFC(composition = true, compatibility = false),
	NFKC(composition = true, compatibility = true)
}
