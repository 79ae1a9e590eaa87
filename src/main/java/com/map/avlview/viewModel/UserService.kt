package com.map.avlview.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.map.avlview.data.SharedLoginFunctions
import com.map.avlview.model.MyPlans
import com.map.avlview.model.UserModel
import com.map.avlview.services.APIService
import kotlinx.coroutines.launch
import java.lang.reflect.Type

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
            val model = try { Gson().fromJson(res, UserModel::class.java) } catch (e: Exception) { null }
            if (model?.user != null) {
                SharedLoginFunctions.setDefaultValues(model)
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
            listMyPlans.postValue(parse(APIService.onGetAPIUser("mobile_getSubscriptionCountries_v1?"), object : TypeToken<List<MyPlans>>() {}.type))
        }
    }

    fun switchCountry(countryCode: String) {
        viewModelScope.launch {
            strCountry.postValue(APIService.onGetAPIUser("mobile_switchCountry_v1?countryCode=" + encode(countryCode)).trim())
        }
    }

    fun removePushNotificationKey() {
        viewModelScope.launch { strIsRemovePushKey.postValue(SharedLoginFunctions.removePushNotificationKey()) }
    }

    /** The driver's photo: the reply's "status" holds it as a base64 PNG. */
    fun getStaffImage(staffHrCode: String) {
        viewModelScope.launch {
            mapStaffImage.postValue(parse(APIService.onGetAPIUser("mobile_getStaffImage_v1?staffHrCode=" + encode(staffHrCode)),
                object : TypeToken<Map<String, Any?>>() {}.type))
        }
    }

    private fun <T> parse(res: String, type: Type): T? = try { Gson().fromJson<T>(res, type) } catch (e: Exception) { null }
}
