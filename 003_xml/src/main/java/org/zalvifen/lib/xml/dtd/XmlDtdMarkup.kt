/*
 * Marker type shared by the declarations that XmlDtd.of accepts.
 */
package org.zalvifen.lib.xml.dtd

public interface XmlDtdMarkup
