/*
 * Lists the XML versions as major and minor numbers, printed as "1.0" or "1.1".
 */
package org.zalvifen.lib.xml

enum class XmlVersion(val major: Int, val minor: Int) {
    XML_1_0(1, 0),
    XML_1_1(1, 1);

    override fun toString(): String {
        return "$major.$minor"
    }
}
