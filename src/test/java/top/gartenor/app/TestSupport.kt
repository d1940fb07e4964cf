package top.gartenor.app

import com.galdetec.whalegoods.WhaleGoodsStore
import top.gartenor.app.auth.ZgAuthManager
import top.gartenor.app.auth.ZgUserAvatarStore
import top.gartenor.app.ui.ZgUiConfig
import top.gartenor.app.ui.ZgUiConfigStore

/**
 * The app keeps process-wide singletons; Robolectric gives each test a new application, so they
 * are dropped before each test the way a new process would start without them.
 */
fun resetAppSingletons() {
    for (cls in listOf(ZgAuthManager::class.java, ZgUserAvatarStore::class.java, WhaleGoodsStore::class.java)) {
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    ZgUiConfigStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(ZgUiConfigStore, false)
    ZgUiConfigStore.javaClass.getDeclaredMethod("setConfig", ZgUiConfig::class.java)
        .apply { isAccessible = true }.invoke(ZgUiConfigStore, ZgUiConfig.DEFAULT)
}
