/*
 * Ties an Android app's activities and a WebView page to a socket connection and to cached config
 * and campaign data, all through one shared instance. configure must run before anything else: it
 * fills the lateinit collaborators, reads the data-collection setting and registers the lifecycle
 * and crash handlers. startLogging binds the current context and exposes the bridge to page
 * JavaScript. When the page reports its data through onPage, config and campaign JSON are fetched
 * into the cache, the socket is reconnected and its listeners are pointed back here, so onConnect
 * emits "init" and onReply stores the ids from a reply and answers the page. onReceive stores
 * campaign attributes on the main thread, and stopLogging clears the page state (contextReference,
 * pageTypes, contextStartAt) that these callbacks check before they act.
 */
package com.minevel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import common.AppierLogger
import common.CacheStorage
import core.ActivityHandler
import core.AiDealAction
import core.AiDealCacheStorage
import core.AttributeMap
import core.BehaviorLogger
import core.CampaignManager
import core.CampaignState
import core.Configuration
import core.ConnectErrorListener
import core.ConnectListener
import core.CrashReporter
import core.OnResumeCallback
import core.PageType
import core.ReceiveCampaignListener
import core.RequestManager
import core.SocketCallback
import core.SocketClient
import core.SystemTimer
import core.WebViewBridge
import decoding.ObjectDecoder
import encoding.ObjectEncoder
import model.Attributes
import model.Conversion
import model.InitData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.StringReader
import java.lang.ref.WeakReference
import java.net.URISyntaxException

/**
 * Implements both listener interfaces, so socket connection events and calls coming from the
 * page's JavaScript all arrive at this single object.
 */
class AiDeal(private val systemTimer: SystemTimer) : SocketClient.Listener, WebViewBridge.Listener {

    companion object {
        @Volatile
        private var INSTANCE: AiDeal? = null

        @JvmStatic
        fun getInstance(): AiDeal = INSTANCE ?: synchronized(this) {
            INSTANCE ?: AiDeal(SystemTimer()).also { INSTANCE = it }
        }
    }

    /**
     * Only configure assigns these lateinit fields, so calling any public method that touches them
     * before configure throws UninitializedPropertyAccessException.
     */
    private lateinit var aiDealCacheStorage: AiDealCacheStorage
    private lateinit var requestManager: RequestManager
    private var activityHandler: ActivityHandler? = null
    private lateinit var manifestReader: OnResumeCallback
    private lateinit var application: Application
    private lateinit var webViewBridge: WebViewBridge
    private var mainHandler: Handler? = null

    /**
     * The context is held weakly so a finished Activity can still be collected. Most entry points
     * return early when this reference is null or its referent is cleared.
     */
    private var contextReference: WeakReference<Context>? = null
    /**
     * Set from System.currentTimeMillis() in onPage and cleared in stopLogging. onReceive drops
     * attributes while it is null or too old.
     */
    private var contextStartAt: Long? = null

    /**
     * The Configuration is built from whichever campaignManager is set on first access. Accessing
     * it before configure fails, and a later resetCampaignManager does not rebuild it.
     */
    val configuration: Configuration by lazy {
        Configuration(campaignManager)
    }

    /**
     * onPage sets this value and the web callback below it. onConnect reads the value, and onReply
     * clears both.
     */
    private var initDataFromWeb: InitData? = null
    private var initCallBackToWeb: n8.a_2? = null

    private lateinit var socket: SocketClient
    private lateinit var behaviorLogger: BehaviorLogger

    private lateinit var campaignManager: CampaignManager

    /**
     * Computed in configure and changed by setDataCollection. It gates onPage, onReceive, both
     * WebView-related logging calls and log(conversion).
     */
    private var dataCollectionEnabled: Boolean = false

    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null
    /**
     * A null value means no page is active. onPage sets it, stopLogging clears it, and onConnect
     * and onReceive return while it is null.
     */
    private var pageTypes: ArrayList<PageType>? = null

    private lateinit var apikey: String

    /**
     * In the mock flavor, config.json is read from assets. Otherwise the response body is stored
     * under "aiDealConfig" once it arrives. Errors never call store, so the cache keeps whatever
     * it held before.
     */
    private fun fetchConfig(vendorInfo: String) {

        if (isMock()) {
            aiDealCacheStorage.store("aiDealConfig", getStringFromAssetsFile("config.json"))
        } else {

            // onPage passes apikey as vendorInfo, so the path ends in "<apikey>/config.json".
            val request = g1.k_2("https://f1.api.example/api/v1/$vendorInfo".plus("/config.json"),
                { s ->
                    aiDealCacheStorage.store("aiDealConfig", s)
                },
                {
                    // Request errors are ignored
                })
            requestManager.requestQueue.a(request)
        }
    }

    /**
     * Mirrors fetchConfig, but uses campaign.json and the cache key "aiDealCampaign".
     */
    private fun fetchCampaign(vendorInfo: String) {

        if (isMock()) {
            aiDealCacheStorage.store("aiDealCampaign", getStringFromAssetsFile("campaign.json"))

        } else {
            val request = g1.k_2("https://f1.api.example/api/v1/$vendorInfo".plus("/campaign.json"),
                { s ->
                    aiDealCacheStorage.store("aiDealCampaign", s)
                },
                {
                    // Request errors are ignored
                })
            requestManager.requestQueue.a(request)
        }
    }

    /**
     * Combines the stored user choice with a manifest meta-data flag. With the manifest flag true
     * or absent, only a stored false disables collection. With it false, only a stored true
     * enables it. A malformed stored entry surfaces as ClassCastException.
     */
    private fun getDataCollectionEnabled(): Boolean  {
        val config = aiDealCacheStorage.getJson("aprDataCollection", false)
        var currentSettings: Boolean? = null
        config?.let {
            try {
                val enable = config.getBoolean("value")
                val type = config.getString("type")
                CacheStorage.checkType(type, enable)
                currentSettings = enable
            } catch (e: JSONException) {
                throw ClassCastException(e.message)
            }
        }

        // Falls back to true when there is no metaData bundle or the key is missing.
        val manifestPACEnabled = manifestReader.applicationInfo.metaData?.getBoolean(manifestReader.metaDataKey, true) ?: true

        return if (manifestPACEnabled) {
            if (currentSettings == null || currentSettings == true) true else false
        } else {
            if (currentSettings == true) true else false
        }
    }

    /**
     * Returns an empty string when no context is held. forEachLine closes the reader after the
     * last line.
     */
    private fun getStringFromAssetsFile(fileName: String): String {
        val context = contextReference?.get() ?: return ""
        val stream = context.assets.open(fileName) ?: throw RuntimeException("Cannot open file: $fileName")
        val sb = StringBuilder()
        val lines = ArrayList<String>()
        InputStreamReader(stream, Charsets.UTF_8).forEachLine { lines.add(it) }
        // Each line is trimmed and appended with no separator, so the lines "{", "  \"a\": 1" and
        // "}" become "{\"a\": 1}".
        for (line in lines) {
            sb.append(line.trim())
        }
        return sb.toString()
    }

    /**
     * Builds the default collaborators. The same socketClient goes to behaviorLogger and
     * campaignManager, so both use one connection, and CrashReporter serves as the uncaught
     * exception handler.
     */
    @Throws(PackageManager.NameNotFoundException::class, URISyntaxException::class)
    fun configure(application: Application, apikey: String) {
        val aiDealCacheStorage = AiDealCacheStorage(application)
        val requestManager = RequestManager.getInstance(application)
        val socketClient = SocketClient(apikey)
        val behaviorLogger = BehaviorLogger(systemTimer, socketClient)
        this.configure(
            aiDealCacheStorage,
            requestManager,
            socketClient,
            behaviorLogger,
            ActivityHandler(behaviorLogger),
            CampaignManager(aiDealCacheStorage, socketClient),
            CrashReporter(application, apikey, aiDealCacheStorage, requestManager),
            OnResumeCallback(application),
            WebViewBridge(this),
            application,
            apikey
        )
    }

    /**
     * Accepts every collaborator so they can be substituted. The fields are assigned before the
     * data-collection check because that check reads aiDealCacheStorage and manifestReader.
     */
    internal fun configure(aiDealCacheStorage: AiDealCacheStorage, requestManager: RequestManager,
                           socket: SocketClient, behaviorLogger: BehaviorLogger,
                           activityHandler: ActivityHandler, campaignManager: CampaignManager,
                           exceptionHandler: Thread.UncaughtExceptionHandler,
                           manifestReader: OnResumeCallback, webViewBridge: WebViewBridge, application: Application, apikey: String) {
        this.aiDealCacheStorage = aiDealCacheStorage
        this.requestManager = requestManager
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.activityHandler = activityHandler
        this.campaignManager = campaignManager
        this.manifestReader = manifestReader
        this.webViewBridge = webViewBridge
        this.apikey = apikey

        // This step must follow the assignments of aiDealCacheStorage and manifestReader above.
        dataCollectionEnabled = getDataCollectionEnabled()

        this.application = application

        application.registerActivityLifecycleCallbacks(activityHandler)
        // Replaces the process-wide default handler for all threads.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
        AppierLogger.add(AppierLogger.DebugLogger())
    }

    /**
     * Mock builds read config and campaign data from bundled assets instead of the network.
     */
    private fun isMock(): Boolean {
        return BuildConfig.FLAVOR == "mock"
    }

    // Public APIs:

    fun log(action: AiDealAction) {

        // Returns without effect when no live context is held.
        val context = contextReference?.get() ?: return
        when (action){
            AiDealAction.ContextChanged -> {
                val campaigns = campaignManager.campaigns.entries.iterator()
                if (campaigns.hasNext()) {
                    campaigns.next()
                    // A stored campaign cannot be handled here
                    throw NullPointerException()
                }
            }
            // Emits the event with no payload and no acknowledgement callback.
            AiDealAction.CartButtonClick -> {
                socket.emit("cart_button_click", null, null)
            }
            else -> return
        }
    }

    /**
     * Stamps the cached usid and then passes through the same checks as onReceive.
     */
    fun onCampaignReceived(attributes: Attributes) {
        attributes.usid = this.aiDealCacheStorage.getString("aiDealUsid")
        onReceive(attributes)
    }

    /**
     * The new manager shares the cache and socket, but page types that onPage added to the
     * previous manager are not carried over.
     */
    fun resetCampaignManager() {
        this.campaignManager = CampaignManager(aiDealCacheStorage, socket)
    }

    /**
     * Returns when no page is active or the context is gone. Cached ids are always used,
     * overwriting any that the page sent.
     */
    override fun onConnect() {
        if (pageTypes == null) return

        val context = contextReference?.get() ?: return
        val uuid = aiDealCacheStorage.getString("aiDealUuid")
        val usid = aiDealCacheStorage.getString("aiDealUsid")


        var sessionId: String? = null
        val currentPage: Int? = aiDealCacheStorage.getCurrentPage()
        if (currentPage != null) {
            // startLogging stores the context's hashCode as the current page. If that Activity
            // stored 111 and is still current, the cached sid is reused; another Activity, or the
            // -1 written by stopLogging, sends a null sid.
            if (context.hashCode() == currentPage) {
                sessionId = aiDealCacheStorage.getString("aiDealSid")
            }
        }

        var initData = initDataFromWeb
        if (initData == null) {
            // pageTypes was checked non-null at entry. The login and price fields are passed
            // through as they are.
            initData = InitData(uuid, usid, sessionId, pageTypes!!, loggedIn, itemPrice, cartPrice)
        } else {
            initData.uuid = uuid
            initData.usid = usid
            initData.sid = sessionId
        }

        // While this is false, log(conversion) leaves the conversion in socket.pendingConversion
        // instead of emitting it.
        socket.initialized = false
        socket.emit("init", JSONObject(ObjectEncoder.toJson(initData)), SocketCallback(0, socket, this))
    }

    /**
     * Called with the page's JSON. Returns when there is no live context or data collection is
     * off.
     */
    override fun onPage(initDataString: String, initCallBackToWeb: n8.a_2?) {
        val context = this.contextReference?.get() ?: return
        if (!this.dataCollectionEnabled) return

        val jsonObject = JSONObject(initDataString)
        val typeList = jsonObject.optJSONArray("page_types")
        val pageTypes = ArrayList<PageType>()
        if (typeList != null) {
            val length = typeList.length()
            for (i in 0 until length) {
                // Each entry is matched by toString against the object subclasses of PageType. A
                // value matching none, such as "landing", becomes PageType.Custom("landing"). A
                // missing page_types array yields an empty list, which still marks the page
                // active.
                val pageTypeStr = typeList.get(i).toString()
                val pageType = PageType::class.sealedSubclasses
                    .mapNotNull { it.objectInstance }
                    .firstOrNull { it.toString() == pageTypeStr }
                    ?: PageType.Custom(pageTypeStr)
                pageTypes.add(pageType)
            }
        }
        // For missing keys, optString gives "", optBoolean gives false and optDouble gives NaN, so
        // an absent price becomes Float.NaN.
        this.initDataFromWeb = InitData(
            jsonObject.optString("uuid"),
            jsonObject.optString("usid"),
            jsonObject.optString("sid"),
            pageTypes,
            jsonObject.optBoolean("is_login"),
            jsonObject.optDouble("item_price").toFloat(),
            jsonObject.optDouble("cart_price").toFloat(),
            jsonObject.optString("url")
        )
        this.initCallBackToWeb = initCallBackToWeb
        this.pageTypes = pageTypes

        // onReceive compares this wall-clock start against systemTimer.currentTime().
        contextStartAt = System.currentTimeMillis()

        fetchConfig(this.apikey)
        fetchCampaign(this.apikey)

        // Disconnecting before listeners are registered and the connection is reopened makes each
        // page start a fresh connection, followed by a new init.
        socket.disconnect()

        // Adds to what the manager already holds; nothing is cleared here.
        campaignManager.pageTypes.addAll(this.initDataFromWeb!!.pageTypes)

        // Campaigns are refreshed on the UI thread only when the context is an Activity.
        if (context is Activity) {
            context.runOnUiThread {
                campaignManager.refresh()
            }
        }

        val socket = this.socket
        // Connect and reconnect both get a ConnectListener bound to this object, with different
        // second arguments.
        socket.ioSocket.c("connect", ConnectListener(this, 0))
        socket.ioSocket.c("connect_error", ConnectErrorListener())
        socket.ioSocket.c("reconnect", ConnectListener(this, 1))
        val ioSocket = socket.ioSocket
        // Connects the socket
        v8.a_2.a(n8.q_2(ioSocket))

        this.socket.ioSocket.c("ReceiveCampaign", ReceiveCampaignListener(this.socket, this))
    }

    /**
     * Every check must pass: collection enabled, an active page, and a start time within 180_000
     * of systemTimer.currentTime(). For example, a start of 1_000_000 with a current time of
     * 1_150_000 passes, because 1_000_000 >= 970_000.
     */
    override fun onReceive(attributes: Attributes) {
        if (!dataCollectionEnabled) return
        if (pageTypes == null) return
        val contextStartAt = contextStartAt
        if (contextStartAt == null) return
        val isCurrentContextValid = contextStartAt >= systemTimer.currentTime() - 180_000
        if (!isCurrentContextValid) return

        // Created once on first use and reused for later posts.
        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }

        // The usid is stamped before posting, so the stored attributes carry the usid cached at
        // this moment.
        attributes.usid = aiDealCacheStorage.getString("aiDealUsid")
        mainHandler!!.post {
            val campaignManager = this.campaignManager
            val context = contextReference

            // pageTypes is read when the posted block runs on the main thread, not when it was
            // posted.
            val currentPageTypes = this.pageTypes!!
            // Attributes are stored and the state set to Done only while the state is Initial, so
            // later attributes are ignored until the state is changed or removed. Dummy and Other
            // pages never store anything.
            if (!currentPageTypes.contains(PageType.Dummy) && !currentPageTypes.contains(PageType.Other)
                && campaignManager.cacheStorage.getCampaignState() == CampaignState.Initial) {
                campaignManager.cacheStorage.store("aiDealCampaignAttributes", ObjectEncoder.toJson(attributes))
                campaignManager.cacheStorage.store("aiDealCampaignState", CampaignState.Done.toString())

                // Home pages store the attributes without refreshing, and a refresh also requires
                // the context to still be alive.
                if (!currentPageTypes.contains(PageType.Home) && context != null && context.get() != null) {
                    campaignManager.refresh()
                }
            }
        }
    }

    /**
     * Refreshes campaigns before removing the usid, sid and campaign state. Does nothing without a
     * live context.
     */
    fun resetSessionState() {
        val context = contextReference?.get() ?: return
        campaignManager.refresh()
        aiDealCacheStorage.remove("aiDealUsid")
        aiDealCacheStorage.remove("aiDealSid")
        aiDealCacheStorage.remove("aiDealCampaignState")
    }

    /**
     * Persists the choice under the key that getDataCollectionEnabled reads in configure. Enabling
     * returns at once without reconnecting, so the next onPage opens the connection.
     */
    fun setDataCollection(dataCollectionEnabled: Boolean) {
        this.dataCollectionEnabled = dataCollectionEnabled
        aiDealCacheStorage.putBoolean(31536000, dataCollectionEnabled, "aprDataCollection")

        if (dataCollectionEnabled) {
            return
        }

        this.socket.disconnect()
        contextReference?.get() ?: return
        campaignManager.refresh()
    }

    fun setOfferCountDownTime(second: Int) {
        campaignManager.refresh()
    }

    /**
     * Rewrites each existing value with the new expiry; keys that are absent stay absent.
     */
    fun setSessionExtendTime(sec: Int) {
        aiDealCacheStorage.getString("aiDealUsid")?.let {
            aiDealCacheStorage.putString("aiDealUsid", it, sec)
        }
        aiDealCacheStorage.getString("aiDealSid")?.let {
            aiDealCacheStorage.putString("aiDealSid", it, sec)
        }
        aiDealCacheStorage.getString("aiDealCampaignState")?.let {
            aiDealCacheStorage.putString("aiDealCampaignState", it, sec)
        }
    }

    /**
     * Stores this context's hashCode as the current page, which onConnect and stopLogging compare
     * against. The bridge is attached only when both DOM storage and JavaScript are enabled;
     * otherwise the page cannot call onPage.
     */
    fun startLogging(context: Context?, webView: WebView) {
        if (!dataCollectionEnabled) return
        if (context == null) return
        val weakRef = WeakReference(context)
        contextReference = weakRef
        aiDealCacheStorage.putInt(7200, context.hashCode(), "aiDealCurrentPage")

        val webViewBridge = this.webViewBridge
        if (webView.settings.domStorageEnabled && webView.settings.javaScriptEnabled) {
            webView.addJavascriptInterface(webViewBridge, "AiDealMobileSDK")
            webViewBridge.webView = webView
        }
    }

    /**
     * Acts only for the context recorded as current. If Activity A (hash 111) is followed by B
     * (222), A's stop is ignored and B's state is left intact.
     */
    fun stopLogging(context: Context?) {
        if (!dataCollectionEnabled) return
        if (context == null) return
        val hashCode = context.hashCode()
        if (aiDealCacheStorage.getCurrentPage() != hashCode) return
        contextStartAt = null
        contextReference = null
        pageTypes = null
        behaviorLogger.timer?.cancel()
        behaviorLogger.timer = null

        socket.disconnect()

        aiDealCacheStorage.putInt(7200, -1, "aiDealCurrentPage")

        campaignManager.refresh()
    }

    /**
     * socket.pendingConversion holds a single object. It is emitted and cleared right away once
     * the socket is initialized; otherwise it stays pending.
     */
    fun log(conversion: Conversion) {
        if (!dataCollectionEnabled) return
        socket.pendingConversion = JSONObject(ObjectEncoder.toJson(conversion))

        if (socket.initialized) {
            val orderData = socket.pendingConversion
            if (orderData != null) {
                socket.emit("conversion", orderData, null)
                socket.pendingConversion = null
            }
        }
    }

    /**
     * Removes the attributes that onReceive stored for the campaign.
     */
    fun clearAttributes() = aiDealCacheStorage.remove("aiDealCampaignAttributes")

    fun startLogging(context: Context?, view: View?, attributes: AttributeMap) {
        throw NullPointerException()
    }

    fun startLogging(context: Context?, attributes: AttributeMap) {
        throw NullPointerException()
    }

    private fun extractPageTypes(attributes: AttributeMap): ArrayList<PageType> {
        throw NullPointerException()
    }

    internal fun getCacheStorage(): AiDealCacheStorage {
        return this.aiDealCacheStorage
    }

    /**
     * Conversions from the page are decoded and routed through log, so the same data-collection
     * check applies.
     */
    override fun onConversion(attr: String) {
            log(ObjectDecoder.decode(StringReader(attr), Conversion::class) as Conversion)
        }

    /**
     * Forwards the page's event, data and callback to the socket unchanged.
     */
    override fun onEmit(event: String, data: Any?, callback: n8.a_2?) {
        socket.emit(event, data, callback)
    }

    /**
     * get throws JSONException when a key is missing, and the cast fails when a value is not a
     * string. The web callback is answered at most once, and clearing initDataFromWeb makes a
     * later onConnect build its data from the fields.
     */
    override fun onReply(reply: JSONObject) {
        val uuid = reply.get("uuid") as String
        val usid = reply.get("usid") as String
        val sid = reply.get("sid") as String
        aiDealCacheStorage.putString("aiDealUuid", uuid, 31536000)
        aiDealCacheStorage.store("aiDealUsid", usid)
        aiDealCacheStorage.store("aiDealSid", sid)
        this.initCallBackToWeb?.a(reply)
        this.initCallBackToWeb = null
        this.initDataFromWeb = null
    }
}
