/*
 * Data class pairing a vid with message text, both defaulting to null.
 */
package com.map.avlview.model

data class PushMessage(var vid: String?=null, var message: String?=null)
