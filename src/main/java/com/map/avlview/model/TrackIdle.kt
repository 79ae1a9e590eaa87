/*
 * Holds one idle interval as start and end time strings plus duration.
 */
package com.map.avlview.model

class TrackIdle{
    var frmTm: String = ""
    var toTm: String = ""
    var dur: Double = 0.0

    constructor(frmTm:String,toTm: String,dur: Double){
        this.frmTm = frmTm
        this.toTm = toTm
        this.dur = dur
    }
}
