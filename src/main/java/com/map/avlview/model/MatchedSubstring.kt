/*
 * Marks a span inside a text by its starting offset and length.
 */
package com.map.avlview.model

class MatchedSubstring {
    var length: Int = 0
    var offset: Int = 0
}
