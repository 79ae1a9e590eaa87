/*
 * Pairs a number with a string so that a single call can return both values.
 */
package com.map.avlview.model

data class MultiValueRet(
    val valDouble: Double,
    val valString: String
)
