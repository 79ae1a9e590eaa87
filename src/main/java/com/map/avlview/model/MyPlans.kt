/*
 * Describes one selectable service plan with its country data. Only countryCode is non-null, and
 * selected starts false.
 */
package com.map.avlview.model

class MyPlans {
    var plan: String? = ""
    var servicePlanId: Int? = 0
    var countryId: Int? = 0
    var serviceId: Int? = 0
    var country: String? = ""
    var countryCode: String = ""
    var selected: Boolean? = false
}
