/*
 * Holds an alert type's code, name and count, all set by one constructor.
 */
package com.map.avlview.model

class Alert {

    /**
     * The only field here that accepts null.
     */
    var alertTypeCode: String? = ""
    var alertTypeName: String = ""
    var alertCount: Long = 0

    constructor(alertTypeCode: String?, alertTypeName: String, alertCount: Long) {
        this.alertTypeCode = alertTypeCode
        this.alertTypeName = alertTypeName
        this.alertCount = alertCount
    }

}
