/*
 * Carries one track-list entry: endpoint locations, times, day, status, distance, duration,
 * maximum speed and a strip color, with optional idle intervals and locator points. Every field is
 * assigned through the single constructor.
 */
package com.map.avlview.model

class TrackListMob{
    var vLocator: List<VehicleLocatorMobileLite>? = null

    var distMtr:Long = 0

    var idlDurFor: String? = null

    var stripColor: String = ""

    /**
     * Each element is one TrackIdle interval; this is null when the constructor's default is used.
     */
    var idleLst:List<TrackIdle>? = null

    var pCode: String? = null

    var frmLoc: String? = null

    var toLoc: String? = null

    var frmTm: String? = null

    var toTm: String? = null

    var day: String? = null

    var sta: String? = null

    var frmQTm: String? = null

    var toQTm: String? = null

    var isPoiF: String? = null

    var isPoiT: String? = null

    var dist: Double? = null

    var dur: Double = 0.0

    var durFor: String? = null

    var maxSp: Double? = null

    /**
     * idleLst and vLocator default to null, so callers may omit them; dur, distMtr and stripColor
     * must be given as non-null values.
     */
    constructor(pCode:String?,frmLoc:String?,toLoc:String?,frmTm:String?,toTm:String?,day:String?,sta:String?,frmQTm:String?,toQTm:String?,isPoiF:String?,isPoiT:String?,dist:Double?,dur:Double,durFor:String?,maxSp:Double?,distMtr:Long,idlDurFor:String?,stripColor:String,idleLst:List<TrackIdle>? = null,vLocator: List<VehicleLocatorMobileLite>? = null){
        this.pCode = pCode
        this.frmLoc = frmLoc
        this.toLoc = toLoc
        this.frmTm = frmTm
        this.toTm = toTm
        this.day = day
        this.sta = sta
        this.frmQTm = frmQTm
        this.toQTm = toQTm
        this.isPoiF = isPoiF
        this.isPoiT = isPoiT
        this.dist = dist
        this.dur = dur
        this.durFor = durFor
        this.maxSp = maxSp
        this.distMtr = distMtr
        this.idlDurFor = idlDurFor
        this.stripColor = stripColor
        this.idleLst    = idleLst
        this.vLocator = vLocator
    }
}
