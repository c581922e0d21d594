/*
 * Exposes the source range of an XML item, which may be null.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.meta.source.SourceRange

public interface XmlLocatable {
    public val sourceRange: SourceRange?
}
