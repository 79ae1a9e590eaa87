/*
 * Gives subclasses helpers that run an APIService GET in viewModelScope and post the result to a
 * LiveData. The reified load captures T in a TypeToken, so generic types such as List<X> keep
 * their element type for Gson.
 */
package com.map.avlview.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.services.APIService
import kotlinx.coroutines.launch
import java.lang.reflect.Type
import java.net.URLEncoder

/**
 * What the view models share: a vehicleService call whose parsed reply, or status text, is posted
 * to a LiveData (null when the call or the parse fails; "" for a failed status call).
 */
abstract class ApiViewModel : ViewModel() {
    /** The selected vehicle, which most vehicle calls are about. */
    protected fun vehicleId(): String = (SharedUtilityFunctions.gCurrentVehicle?.vehicleID ?: SharedUtilityFunctions.gVehicle_id).toString()

    /**
     * Percent-encodes a query value in UTF-8, so "a b&c" becomes "a+b%26c".
     */
    protected fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    protected inline fun <reified T> load(live: MutableLiveData<T?>, method: String) =
        load(live, method, object : TypeToken<T>() {}.type)

    protected fun <T> load(live: MutableLiveData<T?>, method: String, type: Type) {
        viewModelScope.launch {
            // A null reply, or one Gson cannot read as the type, posts null.
            live.postValue(parse(APIService.onGetAPI(method), type))
        }
    }

    /** The reply read as the given type; null when there is none or it does not parse. */
    protected fun <T> parse(res: String?, type: Type): T? = try { Gson().fromJson<T>(res, type) } catch (e: Exception) { null }

    /**
     * The reply is trimmed. A null reply posts "", so observers always receive a value.
     */
    protected fun status(live: MutableLiveData<String?>, method: String) {
        viewModelScope.launch { live.postValue(APIService.onGetAPI(method)?.trim() ?: "") }
    }
}
