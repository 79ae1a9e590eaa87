/*
 * Holds a one-time code along with the SMTP server settings, sender identities, signature and SMS
 * gateway address used alongside it; every field is a nullable, mutable constructor property.
 */
package com.map.avlview.model

class OTPSendDetails(var otp: Long?,
                     var email_sender_id: String?,
                     var sms_gate_way_url: String?,
                     var serverHostName: String?,
                     var serverPort: String?,
                     var serverUserName: String?,
                     var serverPassword: String?,
                     var securityProtocol: String?, var email_signature: String?,
                     var sms_sender: String?,
                     var smtp_server_from_email_id: String?)
