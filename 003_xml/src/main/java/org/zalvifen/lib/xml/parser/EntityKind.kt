package org.zalvifen.lib.xml.parser

/**
 * The kind of an entity, together with the delimiters that surround a reference to it.
 */
enum class EntityKind(val startDelimiter: Char, val endDelimiter: Char) {
    /**
     * General Entity.
     *
     * Delimiters: `&..;`
     */
    GENERAL('&', ';'),

    /**
     * Parameter Entity.
     *
     * Delimiters: `%..;`
     */
    PARAMETER('%', ';')
    /**
     * The semicolon ends the constant list; both kinds close with ';'.
     */
    ;
}
