/*
 * Performs one HTTP request with retries in doInBackground, turns the reply into a ResultData
 * chosen by the SDK request type, and reports the outcome to an optional callback. doInBackground
 * calls HttpClient's POST or GET method up to numOfReconnectionsOnFail + 1 times, with a growing
 * pause between tries. It gives up early when the task is cancelled or a hosting Activity is
 * finishing or destroyed. parseWebServiceResponse builds the result and, on a 2xx reply, stores
 * the server's forced GDPR flag through ConsentUtil. onPostExecute sends a 2xx result to
 * onServerResult and anything else to onFailed, unless the task was cancelled or the Activity is
 * gone.
 */
package com.cymevia.sdk.server

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.Build
import com.cymevia.general.structure.ContentData
import com.cymevia.general.utils.KPAsyncTask
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.sdk.consent.ConsentUtil
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * numOfReconnectionsOnFail counts retries after the first attempt, readGDPRHeaders is passed only
 * to GET requests, and mContentValues goes to both request kinds.
 */
class RequestAsyncTask (private val mContext: Context?,
                        private val mServerUrl: String,
                        private val restRequestType: HttpClient.RequestType,
                        private val sdkRequestType: APIRequestType?,
                        private val mContentValues: ContentValues,
                        private var numOfReconnectionsOnFail: Int,
                        private val mResultCallback: APIResultCallback<*>?,
                        private var readGDPRHeaders: Boolean) :
    KPAsyncTask<ResultData<*>?>() {

    private val TAG = "RequestAsyncTask"

    /**
     * Returns null on cancellation, a finishing or destroyed Activity, no response after all
     * attempts, a null context, or a parse failure.
     */
    override fun doInBackground(): ResultData<*>? {
        var responseData: ResponseData? = null
        var webServiceResult: ResultData<*>?
        var reconnectionTries = 0
        if(!isCancelled){
            while (reconnectionTries <= numOfReconnectionsOnFail) {

                // check activity context for current status
                if (mContext != null && mContext is Activity) {
                    // isDestroyed exists only from API 17, hence the version guard; returning here
                    // skips the request and parsing entirely.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mContext.isDestroyed) || mContext.isFinishing) return null
                }

                // Incremented before the request so the pause after the first failure is computed
                // with 1.
                ++reconnectionTries
                if(isCancelled){
                    break
                }
                // A thrown exception counts as a failed attempt: responseData stays null and the
                // message is logged only when sdkRequestType is set.
                try {
                    // get the web service response from the end point
                    val httpClient = HttpClient.getInstance()
                    // Any other RequestType makes no call, so responseData stays null and every
                    // attempt counts as failed.
                    if (restRequestType == HttpClient.RequestType.POST) {
                        responseData = httpClient.makePostConnection(mServerUrl, mContentValues)
                    } else if(restRequestType == HttpClient.RequestType.GET){
                        responseData = httpClient.makeGetConnection(mServerUrl, mContentValues, readGDPRHeaders)
                    }
                } catch (e: Exception) {
                    if (sdkRequestType != null) {
                        KPLogger.e(
                            " \n                                " +
                                    "IO Exception On [" + sdkRequestType.name + "] request! \n                                " +
                                    e.message)
                    }
                }
                // Any ResponseData ends the retries whatever its status code, so a 500 reply is
                // not retried.
                if(isCancelled || responseData != null){
                    break
                }
                else {
                    //in case of failure wait with a growing delay until the next try
                    try {
                        if(!isCancelled){
                            // The pause is 600 ms times the attempt number: 600 ms after the first
                            // failure, 1200 ms after the second.
                            Thread.sleep((300 * reconnectionTries * 2).toLong())
                        }
                        else{
                            break
                        }
                    }
                    catch (e: Exception){
                        // An interrupted sleep ends the retries with whatever responseData holds,
                        // which is null here.
                        break
                    }
                }
            }
        }

        if(isCancelled){
            return null
        }

        if (responseData != null) {
            // parse the web service response
            webServiceResult = if(!isCancelled && mContext != null){
                try {
                    parseWebServiceResponse(mContext, sdkRequestType, responseData)
                } catch (ex: Exception) {
                    // A parse exception becomes a null result, which onPostExecute reports as
                    // onFailed(0).
                    KPLogger.e(TAG, "Error when trying to parse service response: " + ex.message)
                    null
                }
            } else null
        }
        else {
            webServiceResult = null
        }

        return webServiceResult
    }

    /**
     * parse the Admin web service response and return ResultData object according to the web service + request type.
     * @param context
     * @param sdkRequestType
     * @param responseData
     * @return
     */
    private fun parseWebServiceResponse(context: Context?, sdkRequestType: APIRequestType?, responseData: ResponseData): ResultData<*>? {
        // Stays null when the request type or context is null, or for request types other than
        // LOAD_WATERFALL and INIT_SDK.
        var webServiceResult: ResultData<*>? = null
        if (sdkRequestType != null && context != null) {

            val responseCode = responseData.responseCode

            // set the force GDPR status
            val forceGdprApplies = responseData.forceGdprApplies
            // A null flag leaves the stored value untouched, and a non-2xx reply never changes it.
            if (forceGdprApplies != null) {
                if (responseCode in 200..299) {
                    ConsentUtil.setForceGdprApplies(context, forceGdprApplies)
                }
            }

            val data = responseData.data

            when (sdkRequestType) {
                APIRequestType.LOAD_WATERFALL -> {
                    val contentData = ContentData()
                    // A 204 or non-2xx reply leaves ContentData undecoded but still returns a
                    // result with the code. So a 204 reaches onServerResult with empty content,
                    // while a 404 reaches onFailed(404).
                    if (responseCode != HttpURLConnection.HTTP_NO_CONTENT && (responseCode in 200..299)) {
                        contentData.decodeResponse(data)
                    }
                    val resultData = ResultData<ContentData>()
                    resultData.responseCode = responseCode
                    resultData.data = contentData

                    webServiceResult = resultData
                }

                APIRequestType.INIT_SDK -> {
                    try {
                        // ResponseStatus reads the raw body. Properties are filled from the body's
                        // "data" object only when it reports success, and optJSONObject yields
                        // null when that key is missing.
                        val responseStatus = ResponseStatus(data)
                        val resultData = ResultData<PropertiesObj>()
                        resultData.responseCode = responseCode
                        resultData.responseStatus = responseStatus
                        // fill properties
                        if (responseStatus.isSuccessful) {
                            val jsonObject = JSONObject(data)
                            val propertiesObj = PropertiesObj(jsonObject.optJSONObject("data"))
                            resultData.data = propertiesObj
                        }
                        webServiceResult = resultData
                    } catch (ex: Exception) {
                        // After this exception webServiceResult stays null, so the caller sees a
                        // failure with code 0.
                        KPLogger.e(TAG, "Error when trying to parse validate SDK: " + ex.message)
                    }

                }

                else -> {}
            }
        }
        return webServiceResult
    }

    /**
     * Repeats the Activity check because the Activity may have finished while the request was
     * running.
     */
    override fun onPostExecute(result: ResultData<*>?) {
        // check activity state
        if (mContext != null && mContext is Activity) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mContext.isDestroyed) || mContext.isFinishing) return
        }

        if(!isCancelled) {
            // Success is judged only by the HTTP code. An INIT_SDK reply with code 200 but an
            // unsuccessful ResponseStatus still goes to onServerResult.
            if (result != null && result.responseCode>=200 && result.responseCode <300) {
                mResultCallback?.onServerResult(result)
            }
            else if(mResultCallback != null) {
                // A null result reports code 0.
                mResultCallback.onFailed(result?.responseCode?:0)
            }
        }
    }
}
