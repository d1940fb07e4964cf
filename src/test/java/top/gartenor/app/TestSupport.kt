package top.gartenor.app

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import com.galdetec.whalegoods.WhaleGoodsStore
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import top.gartenor.app.auth.ZgAuthManager
import top.gartenor.app.auth.ZgUserAvatarStore
import top.gartenor.app.ui.ZgUiConfig
import top.gartenor.app.ui.ZgUiConfigStore

/**
 * The app (and FileProvider) keep process-wide singletons; Robolectric gives each test a new
 * application and data dir, so they are dropped before each test the way a new process starts.
 */
fun resetAppSingletons() {
    for (cls in listOf(ZgAuthManager::class.java, ZgUserAvatarStore::class.java, WhaleGoodsStore::class.java)) {
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // FileProvider keeps its roots per authority; each Robolectric test has its own data dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    ZgUiConfigStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(ZgUiConfigStore, false)
    ZgUiConfigStore.javaClass.getDeclaredMethod("setConfig", ZgUiConfig::class.java)
        .apply { isAccessible = true }.invoke(ZgUiConfigStore, ZgUiConfig.DEFAULT)
}

/**
 * Robolectric clears the main looper between tests, and with it any dispatch that Compose's
 * process-wide UI dispatcher had posted at that moment; its "already posted" flags then stay set
 * and nothing it queues runs again. This re-posts what it holds.
 */
fun repairComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    @Suppress("UNCHECKED_CAST")
    val onFrame = field("toRunOnFrame").get(dispatcher) as MutableList<Choreographer.FrameCallback>
    val pending = synchronized(field("lock").get(dispatcher)!!) { onFrame.toList().also { onFrame.clear() } }
    field("scheduledFrameDispatch").setBoolean(dispatcher, false)
    val post = AndroidUiDispatcher::class.java.getDeclaredMethod("postFrameCallback\$ui_release", Choreographer.FrameCallback::class.java)
    pending.forEach { post.invoke(dispatcher, it) }
}
