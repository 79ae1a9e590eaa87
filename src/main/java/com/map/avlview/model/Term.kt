/*
 * Pairs a text value with its offset, which start empty and zero.
 */
package com.map.avlview.model

class Term {
    var offset: Int = 0
    var value: String = ""
}
