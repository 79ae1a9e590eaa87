/*
 * Mutable record of a description, place_id, matched substrings, terms and types, whose lists
 * start empty rather than null.
 */
package com.map.avlview.model

import java.util.ArrayList

class Prediction {

    var description = ""
    var id: String? = ""
    var matched_substrings: List<MatchedSubstring> = ArrayList()
    var place_id = ""
    var reference: String? = ""
    var terms: List<Term> = ArrayList()
    var types: List<String> = ArrayList()

}
