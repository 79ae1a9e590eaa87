/*
 * Carries the list of matching predictions and the reply's status text.
 */
package com.map.avlview.model

/**
 * A place-autocomplete reply: the places whose names match the text typed.
 */
class GoogleMapPlaceClass {
    var predictions: List<Prediction> = ArrayList()
    var status: String = ""
}
