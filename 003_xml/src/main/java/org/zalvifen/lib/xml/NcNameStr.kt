package org.zalvifen.lib.xml

/**
 * An XML name, such as an element or attribute name.
 */
typealias NcNameStr = String
