/*
 * Holds a required name and number plus an optional second number, id and two tags, with equality
 * and copying generated from all six.
 */
package com.map.avlview.model

data class KeyValuePair (var keyName : String,
                         var keyValue : Double,
                         var keyValue2: Double?,
                         var keyId : Long?,
                         var keyTag1: String?,
                         var keyTag2: String?)
