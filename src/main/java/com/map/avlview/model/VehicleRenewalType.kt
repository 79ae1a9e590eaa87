/*
 * Carries one vehicle's renewal and periodic-service reminder data and turns it into labels taken
 * from Android string resources. The three methods read only due_status, service_due_date,
 * vehicle_id and two text fields, so callers set those before asking for labels.
 */
package com.map.avlview.model

import android.content.Context

import com.map.avlview.R

class VehicleRenewalType {
    var vehicle_id: Long?=0

    var start_renewal_date: Any?=null

    var start_renewal_date_str: String?=null

    var next_renewal_date: String?=null

    var renewa_cost: Double?=null

    var month_year: String?=null

    var periodic_service_id:String?=null

    var periodic_service_desc:String?=null

    var time_threshold:Long?=null

    var last_service_date: Any?=null

    var last_service_date_str:String?=null

    var service_due_date:Any?=null

    var service_due_date_str:String?=null

    var due_status:String?=null

    var date_expanded:String?=null

    var email:String?=null
    var sms:String?=null
    var twitter:String?=null

    var next_service_time_text:String?=null
    var service_dueSoon_text:String?=null


    var service_due_date_text:String?=null

    fun dueInfo(context: Context): String {
        // Status "R" always gives the overdue label, while "A" gives the due-soon label only when
        // service_due_date is set. Any other status, null included, gives an empty string.
        return when(this.due_status){
            "R"-> {
                context.resources.getString(R.string.lang_text_Overdue)
            }
            "A"->{
                if(this.service_due_date!=null){
                    context.resources.getString(R.string.lang_text_Due_soon)
                }
                else {""}
            }
            else -> {""}
        }
    }

    fun reminderTitle(context: Context):String{
        // With a due date set, the two text fields are joined by a comma, so "X" and "Y" become
        // "X, Y".
        return if(this.service_due_date!=null){
            service_due_date_text +", "+next_service_time_text
        }else{
            context.resources.getString(R.string.lang_text_Add_a_reminder)
        }
    }

    fun ButtonText(context: Context):String{
        // A vehicle_id of 0, the field's default, selects the set label, and any other id, null
        // included, selects renew.
        return if(this.vehicle_id==0L){context.resources.getString(R.string.lang_renewal_set)}else{context.resources.getString(R.string.lang_text_renew)}
    }
}
