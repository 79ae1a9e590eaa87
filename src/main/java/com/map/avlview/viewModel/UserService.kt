package com.map.avlview.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.map.avlview.data.SharedLoginFunctions
import com.map.avlview.model.UserModel
import com.map.avlview.services.APIService
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * Account calls: each action asks the userService and posts its reply to the LiveData that the
 * screens observe ("S" success, "E" data error, "" server error).
 */
class UserService : ViewModel() {
    val strUserName = MutableLiveData<String?>()
    val userModel = MutableLiveData<UserModel?>()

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

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
