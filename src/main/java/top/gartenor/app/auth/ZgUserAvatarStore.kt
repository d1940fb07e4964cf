/*
 * Saves one avatar image per user and reads it back for display. A saved image comes from a Uri or
 * a file. It is center-cropped to a square, scaled to 512 pixels, and written as a JPEG under
 * filesDir/avatar. Its absolute path is then recorded in SharedPreferences under the user id, and
 * the previous file is deleted. Reading goes through loadScaled, which decodes with a power-of-two
 * sample size and keeps results in an LRU cache keyed by path and target size. A per-user dirty
 * flag is kept in the same preferences, and all callers share one instance obtained through get().
 */
package top.gartenor.app.auth

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.UUID

/**
 * 头像本地持久化。
 *
 * 头像图片存到内部存储，路径由 SharedPreferences 按用户 id 索引。
 */
class ZgUserAvatarStore private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("zg_auth_avatar", Context.MODE_PRIVATE)

    /** 按 "path|targetPx" 缓存已缩放的头像 */
    private val cache = object : LruCache<String, ImageBitmap>(CACHE_ENTRIES) {}

    private val dir: File get() = File(appContext.filesDir, AVATAR_DIR)

    /**
     * Returns null when the id is empty, when no path is recorded, or when the recorded file no
     * longer exists.
     */
    fun avatarPath(userId: String): String? {
        if (userId.isEmpty()) return null
        val path = prefs.getString(key(userId), null) ?: return null
        return if (File(path).isFile) path else null
    }

    fun saveFromUri(userId: String, uri: Uri): String? {
        // runCatching turns decode and I/O exceptions into null. The inner return exits with null
        // when the stream cannot be opened or the bytes are not an image.
        return runCatching {
            val bitmap = appContext.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            } ?: return null
            saveBitmap(userId, bitmap)
        }.getOrNull()
    }

    fun saveFromFile(userId: String, file: File): String? {
        return runCatching {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
            saveBitmap(userId, bitmap)
        }.getOrNull()
    }

    /**
     * Only looks in the cache and never decodes. It returns null until loadScaled has loaded this
     * path at this size.
     */
    fun cached(path: String, targetPx: Int): ImageBitmap? =
        cache.get("$path|$targetPx")

    fun loadScaled(path: String, targetPx: Int): ImageBitmap? {
        val key = "$path|$targetPx"
        cache.get(key)?.let { return it }
        val bitmap = decodeScaled(path, targetPx) ?: return null
        cache.put(key, bitmap)
        return bitmap
    }

    private fun decodeScaled(path: String, targetPx: Int): ImageBitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The first pass fills in only the dimensions. Sizes that are not positive mean the file
        // could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Example: width 2048 with target 300 gives 1024 and then 512, both at least 300, so
        // sample becomes 4 and the decoded width is 512. Only the width is checked.
        while (bounds.outWidth / (sample * 2) >= targetPx) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeFile(path, options)?.asImageBitmap()
    }.getOrNull()

    private fun saveBitmap(userId: String, source: Bitmap): String {
        // Crops the centered square. For example, 800x600 starts at x 100, y 0 and is 600x600.
        val square = Bitmap.createBitmap(
            source,
            (source.width - minOf(source.width, source.height)) / 2,
            (source.height - minOf(source.width, source.height)) / 2,
            minOf(source.width, source.height),
            minOf(source.width, source.height)
        )
        val output = Bitmap.createScaledBitmap(square, OUTPUT_SIZE, OUTPUT_SIZE, true)
        dir.mkdirs()
        // The old path is read before it is overwritten, so its file can be deleted once the new
        // path is stored.
        val previous = prefs.getString(key(userId), null)
        val file = File(
            dir,
            "$userId-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}.jpg"
        )
        file.outputStream().use { out ->
            output.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        prefs.edit().putString(key(userId), file.absolutePath).apply()
        if (previous != null && previous != file.absolutePath) {
            runCatching { File(previous).delete() }
        }
        return file.absolutePath
    }

    /**
     * Stores the path without checking it; avatarPath later returns null if the file is missing.
     */
    fun rememberPath(userId: String, path: String) {
        prefs.edit().putString(key(userId), path).apply()
    }

    /**
     * Empty ids are ignored here and in clearDirty and isDirty.
     */
    fun markDirty(userId: String) {
        if (userId.isEmpty()) return
        prefs.edit().putBoolean(dirtyKey(userId), true).apply()
    }

    fun clearDirty(userId: String) {
        if (userId.isEmpty()) return
        prefs.edit().remove(dirtyKey(userId)).apply()
    }

    fun isDirty(userId: String): Boolean =
        userId.isNotEmpty() && prefs.getBoolean(dirtyKey(userId), false)

    private fun key(userId: String) = "avatar_path_$userId"
    private fun dirtyKey(userId: String) = "avatar_dirty_$userId"

    companion object {
        private const val AVATAR_DIR = "avatar"
        private const val OUTPUT_SIZE = 512
        /**
         * LruCache counts entries rather than bytes, because sizeOf is not overridden.
         */
        private const val CACHE_ENTRIES = 60

        @Volatile
        private var instance: ZgUserAvatarStore? = null

        /**
         * Double-checked locking creates the instance once. Only the application context is kept,
         * not the context passed in.
         */
        fun get(context: Context): ZgUserAvatarStore =
            instance ?: synchronized(this) {
                instance ?: ZgUserAvatarStore(context).also { instance = it }
            }
    }
}
