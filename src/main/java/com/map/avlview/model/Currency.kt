/*
 * Value type holding a currency's code, name and symbol, all nullable.
 */
package com.map.avlview.model

data class Currency(
    var currencyCode: String?,
    var currencyName: String?,
    var currencySymbol: String?
)
