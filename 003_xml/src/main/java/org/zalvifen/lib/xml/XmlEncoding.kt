/*
 * Names the document encodings; toString gives the label, e.g. UTF_8 prints "UTF-8".
 */
package org.zalvifen.lib.xml

public enum class XmlEncoding(public val encName: String) {
    UTF_8("UTF-8");

    override fun toString(): String = encName
}
