/*
 * Drives SDK initialization. initialize checks its arguments, records the APIManager and listener,
 * and moves state from notInitialized to initializing before it prepares storage, resets the
 * session and registers lifecycle callbacks. validateSDK then asks the server for properties. On
 * success it stores them and parses styles asynchronously; when parsing succeeds it marks the SDK
 * initialized, installs a cookie handler, posts an INIT_SDK event and notifies every listener.
 * Failures pass through initFailed, which returns state to notInitialized, and callers that arrive
 * while an attempt is running only join the listener set.
 */
package com.cymevia.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.cymevia.general.EventMessage
import com.cymevia.general.MemoryManager
import com.cymevia.general.assets_handling.AssetUtil
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.ConstantDef
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.general.utils.SdkCookieManager
import com.cymevia.general.utils.StorageLife
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.server.APIManager
import com.cymevia.sdk.server.APIResultCallback
import com.cymevia.sdk.server.ResultData
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.CopyOnWriteArraySet
import org.greenrobot.eventbus.EventBus

/**
 * memoryManager gets a session reset on each initialization attempt and every activity destruction
 * once callbacks are registered.
 */
class SDKContext(private val memoryManager: MemoryManager) {

    val TAG = SDKContext::class.java.simpleName
    /**
     * Moves from notInitialized to initializing to initialized. A failure goes back to
     * notInitialized, so initialize can run again. Written under this object's lock.
     */
    @Volatile
    internal var state = SDKState.notInitialized
    internal enum class SDKState { initialized, initializing, notInitialized }
    /**
     * Copy-on-write, so initFailed can remove entries while iterating and new listeners can be
     * added during callbacks; as a set, adding one listener twice keeps a single entry.
     */
    internal val listeners = CopyOnWriteArraySet<SDKInitializationListener>()
    /**
     * Replaced on every call that passes validation, including calls that then return early
     * because an attempt is running or done.
     */
    lateinit var apiManager : APIManager
    private var lifecycleApplication: Application? = null

    /**
     * Each entry bundles a display label with three base URLs for one backend.
     */
    enum class SDKType(var label:String,var envUrl:String, var waterfallUrl:String,var analyticsUrl : String) {
       kidoz("Kidoz","https://sdk-api.kidoz.net","https://v.kidoz.net/api/waterfall","https://a.kidoz.net/api/vast/"),
       prado("Prado","https://sdk-api.prado.co","https://v.prado.co/api/waterfall","https://a.prado.co/api/vast/");

        companion object {
            /**
             * Labels come in declaration order, giving [Kidoz, Prado].
             */
            fun getSdkLabels() : ArrayList<String> {
                val result: java.util.ArrayList<String> = ArrayList<String>()
                values().forEach { result.add(it.label) }
                return result
            }
            /**
             * Matches the entry name exactly, so "prado" gives prado, while the label "Prado" or
             * any unknown key falls back to kidoz.
             */
            fun fromString(key : String) : SDKType{
                return try {
                    SDKType.valueOf(key)
                } catch (ex : Exception) {
                    kidoz
                }
            }
        }
    }

    /**
     * Synchronized, so only one concurrent caller can move state from notInitialized to
     * initializing.
     */
    @Synchronized
    fun initialize(context: Context, apiManager : APIManager, listener: SDKInitializationListener) {
        // Invalid arguments reach the caller as a RuntimeException before anything changes, so a
        // later valid call still initializes.
        validateParameters(context, apiManager.publisherId, apiManager.token)

        this.apiManager = apiManager

        // Added before the state check, so a caller that arrives mid-attempt is told the outcome
        // when that attempt ends.
        listeners.add(listener)

        when(state) {
            // An attempt is already running, and this listener will hear its result.
            SDKState.initializing -> return
            SDKState.initialized -> {
                // Already done, so only this listener is told, synchronously on the caller's
                // thread.
                listener.onInitSuccess()
                return
            }
            SDKState.notInitialized -> {
                state = SDKState.initializing
            }
        }

        val publisherId = apiManager.publisherId

        notifyUserUsingDemoPublisherID(context, publisherId)

        try {
            Utils.preInitiate(context)
            // Clears the session-lifetime cookie storage before each attempt.
            SdkCookieManager.resetStorage(context, null , StorageLife.SESSION)

            // Clean session data
            memoryManager.resetSession()

            // The cast throws if the application context is not an Application, and that exception
            // reaches the catch below.
            registerActivityLifecycleCallbacks(context.applicationContext as Application)

            validateSDK(context)

        } catch (ex: Exception) {
            KPLogger.e(TAG, "Error when trying to init SDK: " + ex.message)
            initFailed("SDK init failed: " + ex.message)
        }
    }

    @Synchronized
    fun isInitialized(): Boolean {
        return SDKState.initialized == state
    }

    /**
     * Throws a RuntimeException for a null token, a token longer than 48 characters, or a
     * publisher id that is null or doesn't parse as a Long; for example, "123" passes and "abc"
     * fails.
     */
    private fun validateParameters(context: Context?, publisherId: String?, sdkToken: String?) {
        KPLogger.d(TAG, "validateParameters")

        context ?: throw RuntimeException("Context can't be null!")
        if (sdkToken == null || sdkToken.length > 48) {
            throw RuntimeException("Invalid Security Token! Please recheck you security token..")
        }

        try {
            // With a null id, the !! operator throws, and the catch reports that as an invalid
            // publisher id.
            publisherId!!.toLong()
        } catch (e: Exception) {
            throw  RuntimeException("Invalid publisher id! Please check you publisher id..")
        }
    }

    /**
     * Compares the id as an exact string, so "5" warns but "05" does not.
     */
    private fun notifyUserUsingDemoPublisherID(context: Context, publisherId: String?) {

        KPLogger.d(TAG, "notifyUserUsingDemoPublisherID")

        // Warn when one of the demo publisher ids is used
        when (publisherId) {

            "14428",
            "8",
            "7",
            "5" -> {
                // A Toast has to be shown on the UI thread, so an Activity posts it there, while
                // other contexts only log.
                if (context is Activity) {
                    context.runOnUiThread {Toast.makeText(context,
                            "Notice ! You are using Demo PUBLISHER ID ! " + context.packageName,
                            Toast.LENGTH_LONG).show() }
                } else {
                    KPLogger.e("Notice ! You are using Demo PUBLISHER ID ! , Package Name :" + context.packageName)
                }

            }
        }
    }

    private fun registerActivityLifecycleCallbacks(application: Application) {
        // Once per application, so that retried attempts don't add callbacks
        if (application === lifecycleApplication) return
        lifecycleApplication = application
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            // Forwards each destroyed activity in the application to memoryManager.
            override fun onActivityDestroyed(activity: Activity) {
                memoryManager.onActivityDestroyed(activity)
            }
        })
    }

    /**
     * Sends the init request; initialization is completed or failed inside the callback, not here.
     */
    private fun validateSDK(context: Context) {

        KPLogger.d(TAG, "validateSDK")

        try {
            apiManager.initSDK(object : APIResultCallback<PropertiesObj> {

                override fun onServerResult(result: ResultData<*>) {

                    // Success needs a successful status and a PropertiesObj payload; any other
                    // result fails with its response code.
                    if (result.responseStatus != null && result.responseStatus!!.isSuccessful
                        && result.data != null && result.data is PropertiesObj) {
                        val serverProperties = result.data as PropertiesObj

                        ConstantDef.setDebugMode(serverProperties.shouldEnableChromeDebug)

                        ServerConfigStorage.getInstance().insertAppProperties(serverProperties)

                        // Initialization is complete only after styles parse, and the callback's
                        // Boolean tells whether parsing succeeded.
                        AssetUtil.parseStyleAsync(context) {

                            // Takes the SDKContext monitor, because this runs from the parse
                            // callback outside initialize.
                            if (it) synchronized(this@SDKContext) {
                                state = SDKState.initialized
                                initCookieManager()
                                // Views and ads built before the SDK was initialized wait for this.
                                EventBus.getDefault().post(EventMessage(EventMessage.MessageType.INIT_SDK))

                                // Listeners are not removed on success and stay in the set.
                                for (sdkInitListener in listeners) {
                                    sdkInitListener.onInitSuccess()
                                }
                            } else {
                                state = SDKState.notInitialized
                                //notify SDKInitializationListener about failure.
                                for (sdkInitListener in listeners)
                                    onFailed(KPError.SDK_INIT_PARSING_ERROR_CODE)
                            }

                        }
                    } else {

                        // Non-successful or malformed results fail through onFailed with the
                        // server's response code.
                        onFailed(result.responseCode)
                    }

                }

                // Locks the same monitor as initialize, so failures reported by callbacks don't
                // interleave with a new attempt.
                override fun onFailed(responseCode: Int) = synchronized(this@SDKContext) {
                    initFailed("Server response:$responseCode")
                }
            })
        } catch (ex: Exception) {

            KPLogger.e(TAG, "Error when trying to validateSDK: " + ex.message)

            // An exception thrown by initSDK itself fails initialization with a fixed message.
            initFailed("SDK init failed: Validation exception.")

        }

    }

    /**
     * Back to notInitialized, so a later call tries again; each listener hears the failure once.
     */
    private fun initFailed(error: String) {
        state = SDKState.notInitialized
        //notify SDKInitializationListener about failure.
        for (sdkInitListener in listeners) {
            // CopyOnWriteArraySet allows removal during iteration, and the loop keeps walking the
            // snapshot taken when it started.
            listeners.remove(sdkInitListener)
            sdkInitListener.onInitError(error)
        }
    }

    /**
     * Installs a JVM-wide default CookieHandler that accepts all cookies and replaces any handler
     * set before.
     */
    internal fun initCookieManager() {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(cookieManager)
    }
}
