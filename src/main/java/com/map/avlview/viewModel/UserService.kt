/*
 * Turns account actions into userService calls and posts each reply to a LiveData field that a
 * screen observes. Reads are parsed with the inherited parse helper into models; other calls post
 * the trimmed reply text as it is. login is the only action that also changes shared state: it
 * fills the session through SharedLoginFunctions and refreshes the country cache before it
 * announces the user. sendEmail alone talks to a mail server rather than the API, using the
 * settings that generatePasswordOTP returns, between the code's generation and verifyPassword.
 */
package com.map.avlview.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.map.avlview.data.SharedLoginFunctions
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.MyPlans
import com.map.avlview.model.OTPSendDetails
import com.map.avlview.model.UserModel
import com.map.avlview.model.UserModelInfo
import com.map.avlview.services.APIService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Account calls: each action asks the userService and posts its reply to the LiveData that the
 * screens observe ("S" success, "E" data error, "" server error).
 */
class UserService : ApiViewModel() {
    val strUserName = MutableLiveData<String?>()
    val userModel = MutableLiveData<UserModel?>()
    val strFeedback = MutableLiveData<String?>()
    val strIsRemovePushKey = MutableLiveData<String?>()
    val mapStaffImage = MutableLiveData<Map<String, Any?>?>()
    private val listMyPlans = MutableLiveData<List<MyPlans>?>()
    private val strCountry = MutableLiveData<String?>()
    /** "" when the log-in call got no reply (connection lost). */
    val strLogin = MutableLiveData<String?>()
    val userModelInfo = MutableLiveData<UserModelInfo?>()
    private val otpSendDetails = MutableLiveData<OTPSendDetails?>()
    val strSendEmail = MutableLiveData<String?>()
    val strVerifyPwd = MutableLiveData<String?>()
    val strResetPwd = MutableLiveData<String?>()

    /**
     * Unlike the other private fields, this one is handed out as MutableLiveData, so callers can
     * also post into it.
     */
    fun getOTPSendDetails(): MutableLiveData<OTPSendDetails?> = otpSendDetails

    /**
     * The trimmed reply text is posted as it is, without being parsed.
     */
    fun verifyUserName(userName: String) {
        viewModelScope.launch {
            strUserName.postValue(APIService.onGetAPIUser("mobile_verifyUserName_v1?userName=" + encode(userName)).trim())
        }
    }

    /**
     * Logs in and fills the session from the reply; posts null when the log-in is refused.
     */
    fun login(userName: String, password: String, orgCode: String) {
        viewModelScope.launch {
            val res = APIService.onGetAPIUser("mobile_login_v1?userName=" + encode(userName) +
                    "&password=" + encode(password) + "&orgCode=" + encode(orgCode))
            // An empty reply posts "" to strLogin and nothing to userModel, so a screen must watch
            // both. strLogin is set only here, and any reply the server did send ends up on
            // userModel.
            if (res == "") {
                strLogin.postValue(res)
                return@launch
            }
            // A reply that is not valid JSON for UserModel gives null instead of throwing, and
            // then falls into the refused branch below.
            val model = try { Gson().fromJson(res, UserModel::class.java) } catch (e: Exception) { null }
            if (model?.user != null) {
                // The session is filled and the country cache replaced before userModel is posted,
                // so an observer reacting to the user finds both already set. A refused log-in
                // leaves both as they were.
                SharedLoginFunctions.setDefaultValues(model)
                // The drawer shows the country switch, and CountrySwitcher lists, from this cache.
                SharedUtilityFunctions.gsubCountryList = parse(APIService.onGetAPIUser("mobile_getSubscriptionCountries_v1?"), myPlansType)
                userModel.postValue(model)
            } else {
                userModel.postValue(null)
            }
        }
    }

    fun getListMyPlans(): LiveData<List<MyPlans>?> = listMyPlans

    fun getStrCountry(): LiveData<String?> = strCountry

    fun updateFeedback(feedback: String) {
        viewModelScope.launch {
            strFeedback.postValue(APIService.onGetAPIUser("mobile_updateFeedback_v1?feedback=" + encode(feedback)).trim())
        }
    }

    fun getSubscriptionCountries() {
        viewModelScope.launch {
            // This is the same call and type as the cache filled at log-in, but it posts to
            // listMyPlans and leaves gsubCountryList untouched.
            listMyPlans.postValue(parse(APIService.onGetAPIUser("mobile_getSubscriptionCountries_v1?"), myPlansType))
        }
    }

    fun switchCountry(countryCode: String) {
        viewModelScope.launch {
            strCountry.postValue(APIService.onGetAPIUser("mobile_switchCountry_v1?countryCode=" + encode(countryCode)).trim())
        }
    }

    fun removePushNotificationKey() {
        // Posts whatever SharedLoginFunctions.removePushNotificationKey() returns; no API call is
        // made here.
        viewModelScope.launch { strIsRemovePushKey.postValue(SharedLoginFunctions.removePushNotificationKey()) }
    }

    /** The driver's photo: the reply's "status" holds it as a base64 PNG. */
    fun getStaffImage(staffHrCode: String) {
        viewModelScope.launch {
            mapStaffImage.postValue(parse(APIService.onGetAPIUser("mobile_getStaffImage_v1?staffHrCode=" + encode(staffHrCode)),
                object : TypeToken<Map<String, Any?>>() {}.type))
        }
    }

    /**
     * An anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
     * builds MyPlans objects rather than maps. Although declared after its first use, it is set
     * during construction, before any action can run.
     */
    private val myPlansType = object : TypeToken<List<MyPlans>>() {}.type

    /** The account behind a user name, with a token for the password-reset calls. */
    fun getUserDetailsByUserName(userName: String) {
        viewModelScope.launch {
            userModelInfo.postValue(parse(APIService.onGetAPIUser("mobile_getUserDetailsByUserName_v1?userName=" + encode(userName)), UserModelInfo::class.java))
        }
    }

    /** A new code for the session's account, with the mail settings to send it by. */
    fun generatePasswordOTP() {
        viewModelScope.launch {
            otpSendDetails.postValue(parse(APIService.onGetAPIUser("mobile_generatePasswordOTP_v1?"), OTPSendDetails::class.java))
        }
    }

    /**
     * Sends message by SMTP to toEmail from fromEmail (shown as senderId), greeting userName;
     * securityProtocol "SSL" or "TLS" (STARTTLS), anything else plain. Posts "S" or "E".
     */
    fun sendEmail(host: String?, port: String?, user: String?, password: String?, fromEmail: String?,
                  securityProtocol: String?, message: String?, senderId: String?, userName: String?, toEmail: String?) {
        viewModelScope.launch {
            // The SMTP work runs on Dispatchers.IO because Transport.send blocks on the network,
            // which Android forbids on the main thread that viewModelScope uses. Only the
            // resulting "S" or "E" is posted.
            strSendEmail.postValue(withContext(Dispatchers.IO) {
                try {
                    val props = Properties()
                    // Properties is a Hashtable, which rejects null values. A null host or port
                    // therefore throws here and ends as "E" before any connection is tried.
                    props["mail.smtp.host"] = host
                    props["mail.smtp.port"] = port
                    // Authentication is switched on only when a user name is given, so the
                    // Authenticator is asked for credentials only then.
                    props["mail.smtp.auth"] = (!user.isNullOrEmpty()).toString()
                    // Both checks are exact and case-sensitive. "SSL" opens an encrypted socket
                    // and "TLS" upgrades a plain one, while "ssl" or null leaves both flags false.
                    props["mail.smtp.ssl.enable"] = (securityProtocol == "SSL").toString()
                    props["mail.smtp.starttls.enable"] = (securityProtocol == "TLS").toString()
                    val session = Session.getInstance(props, object : Authenticator() {
                        override fun getPasswordAuthentication() = PasswordAuthentication(user, password)
                    })
                    val mail = MimeMessage(session)
                    // senderId becomes the display name shown next to fromEmail.
                    mail.setFrom(InternetAddress(fromEmail, senderId))
                    // InternetAddress.parse accepts a comma-separated list, so toEmail may name
                    // several recipients. A malformed address throws and gives "E".
                    mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail))
                    // With userName "fleetowner" and message "Code 123456", the body reads
                    // "fleetowner,", then a blank line, then "Code 123456".
                    mail.setText("$userName,\n\n$message")
                    // Any failure, from a refused login at the mail server to a timeout, is caught
                    // below and reported only as "E".
                    Transport.send(mail)
                    "S"
                } catch (e: Exception) {
                    "E"
                }
            })
        }
    }

    /** The server checks the code typed (mode "E": sent by e-mail): "S" or "E". */
    fun verifyPassword(otp: String, mode: String) {
        viewModelScope.launch {
            // mode is sent as given, and only the trimmed reply text is posted.
            strVerifyPwd.postValue(APIService.onGetAPIUser("mobile_verifyPassword_v1?otp=" + encode(otp) + "&mode=" + encode(mode)).trim())
        }
    }

    /** Sets the new password after a verified code: "S", "E", or "" on a server error. */
    fun resetPwd(newPassword: String) {
        viewModelScope.launch {
            strResetPwd.postValue(APIService.onGetAPIUser("mobile_resetPwd_v1?password=" + encode(newPassword)).trim())
        }
    }

}
