/*
 * Holds one process-wide invoice path in its companion object, starting as null.
 */
package com.map.avlview.services

/**
 * Keeps the invoice address of the last renewal payment, which the receipt screen opens.
 */
class RenewalController {
    companion object Factory {
        var invoicePath: String? = null
    }
}
