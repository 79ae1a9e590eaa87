/*
 * Wraps the backend's HTTP calls as suspend functions that run on the IO dispatcher and return the
 * response body as a string. Each call builds a new OkHttpClient and enqueues the request. It then
 * blocks its IO thread on a one-count latch until the callback stores the body and counts down.
 * The URL is the mutable baseUrl, then a service path (vehicleService/ or userService/), then the
 * caller's method string, and most calls add the Accept header and the shared pvtToken.
 * updatePushNotificationKey, removePushNotificationKey and getUserCurrency build on
 * onGetAPI(method) and turn failures into an empty string or null.
 */
package com.map.avlview.services

import com.google.gson.Gson
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.Currency
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import kotlin.io.use

/**
 * All members live in the companion object, so callers write APIService.onGetAPI(...) without
 * creating an instance.
 */
class APIService {

    /**
     * baseUrl is read each time a request is built, so a change to it applies from the next call
     * onward.
     */
    companion object{
        /** The one setting for the backend's address; runs and tests point it at their server. */
        var baseUrl: String = "https://api.tracking-service.example/"
        /** The same for the Google web services (geocoding, places) that the map screens call. */
        var googleBaseUrl: String = "https://maps.googleapis.com/"

        /**
         * Sends a GET with no headers. It returns "" when the request fails or the status is not
         * 2xx, because apiResponse changes only after a successful body read.
         */
        suspend fun onGetAPINoHeaders(method: String): String = withContext(Dispatchers.IO) { // or use Dispatchers.Default for Compute-Heavy operations
            val client = OkHttpClient()
            var apiResponse = ""
            // Every path through the callback counts down exactly once: onFailure directly, a
            // non-2xx reply before it throws, and a 2xx reply in the finally.
            val latch = CountDownLatch(1)
            try {
                // The method is appended as it stands, so it must carry its own query string; e.g.
                // method "x?id=5" gives baseUrl + "vehicleService/x?id=5".
                val baseurl: String = baseUrl + "vehicleService/"
                val request = Request.Builder()
                    .url(baseurl.plus(method))
                    .build()
                // enqueue runs the call on OkHttp's own thread, and the callbacks write
                // apiResponse from there. countDown before await returns makes that write visible
                // to the read at the return.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        latch.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response on every path, including the throw for a non-2xx
                        // status.
                        response.use {
                            if (!response.isSuccessful) {
                                latch.countDown()
                                // The count is released first, so the waiting caller has already
                                // moved on when this exception surfaces on OkHttp's callback
                                // thread.
                                throw IOException("Unexpected code $response")
                            }

                            if (response.isSuccessful) {
                                val responseBody = response.body
                                // If the body is null, toString() on the null String? yields the
                                // text "null", not an empty string.
                                // Reading the body can throw (a cut-off or timed-out read):
                                // the finally releases the caller all the same.
                                try {
                                    apiResponse = responseBody?.string().toString()
                                } finally {
                                    latch.countDown()
                                }
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This blocks the IO dispatcher thread itself, not just the coroutine, until a
            // callback counts down.
            latch.await()
            return@withContext apiResponse
        }

        /**
         * Works like onGetAPINoHeaders but sends headers and returns null instead of "" when
         * nothing was read. The caller's headermap is changed: Accept and pvtToken are put into
         * it, replacing any values already stored under those keys.
         */
        suspend fun onGetAPI(method: String, headermap: HashMap<String, String>): String? = withContext(Dispatchers.IO) { // or use Dispatchers.Default for Compute-Heavy operations

            val client = OkHttpClient()
            var apiResponse: String? = null
            val latch = CountDownLatch(1)
            try {
                val baseurl: String = baseUrl + "vehicleService/"
                headermap.put("Accept", "application/json")
                // The token is read at call time, so SharedUtilityFunctions.pvtToken must be set
                // before this runs.
                headermap.put("pvtToken", SharedUtilityFunctions.pvtToken)
                val headers = headermap.toHeaders()
                val request =
                    Request.Builder().url(baseurl.plus(method)).headers(headers).build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // On failure the full URL is printed to standard output before the stack
                        // trace.
                        println(baseurl.plus(method))
                        e.printStackTrace()
                        latch.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            if (!response.isSuccessful) {
                                latch.countDown()
                                throw IOException("Unexpected code $response")
                            }

                            if (response.isSuccessful) {
                                val responseBody = response.body
                                try {
                                    apiResponse = responseBody?.string().toString()
                                } finally {
                                    latch.countDown()
                                }
                            }
                        }
                    }
                })
            } catch (e: SocketTimeoutException) {

            } catch (e: Exception) {
                // Other exceptions raised while setting up the call are printed. A
                // SocketTimeoutException caught just above produces no output.
                e.printStackTrace()
            }
            latch.await()
            return@withContext apiResponse
        }

        /**
         * This overload builds its own header map holding only Accept and pvtToken, so the caller
         * passes no map and none is modified. A failed call yields null.
         */
        suspend fun onGetAPI(method: String): String? = withContext(Dispatchers.IO) { // or use Dispatchers.Default for Compute-Heavy operations
            val client = OkHttpClient()
            var apiResponse: String? = null
            val latch = CountDownLatch(1)
            try {
                val baseurl: String = baseUrl + "vehicleService/"
                val map: HashMap<String, String> = HashMap<String, String>()
                map.put("Accept", "application/json")
                map.put("pvtToken", SharedUtilityFunctions.pvtToken)
                val headers = map.toHeaders()
                val request =
                    Request.Builder().url(baseurl.plus(method)).headers(headers).build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println(baseurl.plus(method))
                        e.printStackTrace()
                        latch.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            if (!response.isSuccessful) {
                                latch.countDown()
                                throw IOException("Unexpected code $response")
                            }

                            if (response.isSuccessful) {
                                val responseBody = response.body
                                try {
                                    apiResponse = responseBody?.string().toString()
                                } finally {
                                    latch.countDown()
                                }
                            }
                        }
                    }
                })
            } catch (e: Exception) {

            }
            latch.await()
            return@withContext apiResponse
        }

        /**
         * POSTs body as a JSON string to vehicleService/ plus method with the same two headers. It
         * returns "" on failure or on a non-2xx status.
         */
        suspend fun onPostAPI(method: String, body: String): String = withContext(Dispatchers.IO) { // or use Dispatchers.Default for Compute-Heavy operations
            val client = OkHttpClient()
            var apiResponse = ""
            val latch = CountDownLatch(1)
            try {
                val baseurl: String = baseUrl + "vehicleService/"
                // The charset in the media type makes toRequestBody encode the string as UTF-8.
                val mediaType = "application/json;charset=utf-8".toMediaType()
                val reqBody = body.toRequestBody(mediaType)
                val map: HashMap<String, String> = HashMap<String, String>()
                map.put("Accept", "application/json")
                map.put("pvtToken", SharedUtilityFunctions.pvtToken)
                val headers = map.toHeaders()
                val request =
                    Request.Builder().url(baseurl.plus(method)).headers(headers).post(reqBody)
                        .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        latch.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            if (!response.isSuccessful) {
                                latch.countDown()
                                throw IOException("Unexpected code $response")
                            }

                            if (response.isSuccessful) {
                                val responseBody = response.body
                                try {
                                    apiResponse = responseBody?.string().toString()
                                } finally {
                                    latch.countDown()
                                }
                            }
                        }
                    }
                })
            } catch (e: Exception) {

            }
            latch.await()
            return@withContext apiResponse
        }

        /**
         * Uses the same GET pattern against userService/ instead of vehicleService/, returning ""
         * when nothing was read.
         */
        suspend fun onGetAPIUser(method: String): String = withContext(Dispatchers.IO) {
            val client = OkHttpClient()
            var apiResponse = ""
            val map: HashMap<String, String> = HashMap<String, String>()
            val latch = CountDownLatch(1)

            try {
                val baseurl = baseUrl + "userService/"
                map["Accept"] = "application/json"
                map["pvtToken"] = SharedUtilityFunctions.pvtToken
                val headers = map.toHeaders()
                val request =
                    Request.Builder().url(baseurl.plus(method)).headers(headers).build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        latch.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            if (!response.isSuccessful) {
                                latch.countDown()
                                throw IOException("Unexpected code $response")
                            }

                            if (response.isSuccessful) {
                                val responseBody = response.body
                                try {
                                    apiResponse = responseBody?.string().toString()
                                } finally {
                                    latch.countDown()
                                }
                            }
                        }
                    }
                })
            } catch (e: Exception) {

            }
            latch.await()
            return@withContext apiResponse
        }

        /**
         * Sends the device's push key to the backend. For example, gOSTypeId 2 and gPushKey "abc"
         * produce the method mobile_updatePushNotificationKey_v1?ostype=2&key=abc. Both values are
         * concatenated into the query as they are, without encoding.
         */
        suspend fun updatePushNotificationKey(): String {
            var response: String = ""
            try {
                val method = "mobile_updatePushNotificationKey_v1?ostype=" +
                        SharedUtilityFunctions.gOSTypeId + "&key=" + SharedUtilityFunctions.gPushKey
                // The Elvis operator returns the empty string early when onGetAPI gave null, so
                // callers always get a non-null String.
                val res = this.onGetAPI(method) ?: return response
                response = res
            } catch (e: Exception) {

            }
            return response
        }

        /**
         * Builds the same request shape as updatePushNotificationKey against the remove endpoint
         * and returns the same empty string on failure.
         */
        suspend fun removePushNotificationKey(): String {
            var response: String = ""
            try {
                val method = "mobile_removePushNotificationKey_v1?ostype=" +
                        SharedUtilityFunctions.gOSTypeId + "&key=" + SharedUtilityFunctions.gPushKey
                val res = this.onGetAPI(method) ?: return response
                response = res
            } catch (e: Exception) {

            }
            return response
        }

        /**
         * Fetches the user's currency and maps it with Gson. Any exception while fetching,
         * wrapping or parsing is caught, and the function returns null.
         */
        suspend fun getUserCurrency(): Currency? {
            var currency: Currency? = null
            try{

                val method =  "mobile_getusercurrency_v1?"
                var res : String? = this.onGetAPI(method)

                if (res != null){
                    // The reply is taken as the bare currency JSON and wrapped so that it sits
                    // under data; e.g. a reply {"a":1} becomes {"status":200,"data":{"a":1}}.
                    res = "{\"status\":200,\"data\":" + res + "}"
                }

                val json : JSONObject = JSONObject(res)
                // The status field only fills out the wrapper; only the data field is passed on to
                // Gson.
                val data = json.getString("data")
                val gson = Gson()
                currency = gson.fromJson(data, Currency::class.java)

            } catch (e: Exception){

            }

            return currency
        }

    }
}
