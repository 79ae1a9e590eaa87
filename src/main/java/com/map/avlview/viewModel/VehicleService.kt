package com.map.avlview.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.map.avlview.model.DashBoardView
import com.map.avlview.services.APIService
import kotlinx.coroutines.launch

/**
 * Fleet and vehicle calls: each action asks the vehicleService with the session's token and
 * posts the parsed reply (null when the call or the parse fails).
 */
class VehicleService : ViewModel() {
    val dashBoardView = MutableLiveData<DashBoardView?>()

    fun getDashBoard() {
        viewModelScope.launch {
            dashBoardView.postValue(parse(APIService.onGetAPI("mobile_getDashBoard_v1?"), DashBoardView::class.java))
        }
    }

    private fun <T> parse(res: String?, type: Class<T>): T? =
        try { Gson().fromJson(res, type) } catch (e: Exception) { null }
}
