/*
 * Verifies a signed JSON envelope and turns its payload into a ZgUiConfig. openEnvelope decodes
 * the Base64 "payload" and "sig" fields and checks a SHA256withECDSA signature against the
 * embedded P-256 key. It returns the payload as UTF-8 text, or null. parse expects that verified
 * text and builds the result in a fixed order: icons first, then tabs that must reference an
 * existing icon, then tokens whose values are clamped to ranges. Both methods wrap their work in
 * runCatching, so any exception gives null instead of propagating, and the object holds no state
 * between calls.
 */
package top.gartenor.app.ui

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * 禁锢之国 UI 配置 远程配置的解封（解包签名验签）与解析。
 *
 * 信封：{"payload": "<base64 of config json utf8>", "sig": "<base64 SHA256withECDSA signature over payload bytes>"}
 *
 * 公钥 P-256 X.509 SubjectPublicKeyInfo DER，Base64 编码。
 * 公钥固定写死在 App，App 校验不中即视为配置无效。
 * 校验通过的配置 payload 才交给解析器。
 */
object ZgUiConfigCodec {

    // 签名公钥（Base64(SPKI DER)）
    const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhb5GGhyiRQl8zy6P9cgaLyieM3l+" +
        "81h8gWgKfNaxhnjg8R9mlO1HWhOs3u2fWc+a36uXHJV5hruNsZkESsOFmA=="

    /** 校验签名并取出 payload（config json utf8）字符串；校验失败 / 结构非法返回 null。 */
    fun openEnvelope(raw: String): String? {
        // Malformed JSON, bad Base64, an unparsable key or a signature error all throw inside this
        // block, and getOrNull turns each of them into null.
        return runCatching {
            val env = JSONObject(raw)
            val payloadB64 = env.optString("payload", "")
            val sigB64 = env.optString("sig", "")
            // optString falls back to an empty string when a field is missing, so an envelope
            // without payload or sig is rejected before any crypto work.
            if (payloadB64.isEmpty() || sigB64.isEmpty()) return@runCatching null
            val payloadBytes = Base64.decode(payloadB64, Base64.DEFAULT)
            val pubBytes = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)
            // The key is decoded from the constant on every call, so nothing is cached between
            // envelopes.
            val publicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(pubBytes))
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey)
            verifier.update(payloadBytes)
            // The signature covers the decoded payload bytes, not the Base64 text. A signature
            // that does not match returns false, and a malformed one throws; both end as null.
            if (!verifier.verify(Base64.decode(sigB64, Base64.DEFAULT))) null
            else String(payloadBytes, Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * 把通过签名校验的 payload json 解析为 ZgUiConfig。
     * 字段非法一律丢弃并回落默认（绝不抛出、绝不留空白）。iconKey 不在 icons 里的页签直接过滤。
     */
    fun parse(payload: String): ZgUiConfig? = runCatching {
        val obj = JSONObject(payload)

        // A missing version counts as 0, and any negative version rejects the whole config.
        val version = obj.optInt("version", 0)
        if (version < 0) return@runCatching null
        val minAppVersion = obj.optInt("minAppVersion", 0)

        // ---- icons ----
        val icons = LinkedHashMap<String, ZgIcon>()
        // If icons is missing, the map stays empty, every tab later fails the icon lookup, and
        // parse returns null.
        obj.optJSONObject("icons")?.let { iconsObj ->
            iconsObj.keys().forEach { key ->
                val iconObj = iconsObj.optJSONObject(key) ?: return@forEach
                val paths = stringArray(iconObj.optJSONArray("paths"))
                if (paths.isEmpty()) return@forEach
                // The viewport is clamped to 8..64, so 100 becomes 64 and 2 becomes 8.
                val viewport = floatIn(iconObj, "viewportSize", 24f, 8f, 64f)
                if (viewport <= 0f) return@forEach
                // Keys keep their JSON iteration order because the map is a LinkedHashMap. A later
                // duplicate key would overwrite an earlier one.
                icons[key] = ZgIcon(
                    paths = paths,
                    strokeWidth = floatIn(iconObj, "strokeWidth", 1.5f, 0.5f, 4f),
                    viewportSize = viewport,
                    filled = iconObj.optBoolean("filled", false),
                )
            }
        }

        // ---- tabs ----（引用的 iconKey 必须在 icons 里存在，否则丢弃该 tab）
        val tabsArr = obj.optJSONArray("tabs") ?: return@runCatching null
        // Tabs keep their array order. That order decides which five survive the take(5) cut.
        val tabs = ArrayList<ZgTab>()
        var i = 0
        while (i < tabsArr.length()) {
            val tabObj = tabsArr.optJSONObject(i)
            // The index moves forward before any continue, so a skipped entry cannot stall the
            // loop.
            i++
            if (tabObj == null) continue
            // A hidden tab is dropped completely rather than kept in an invisible state.
            if (!tabObj.optBoolean("visible", true)) continue
            val id = tabObj.optString("id", "").trim()
            val label = tabObj.optString("label", "").trim()
            val iconKey = tabObj.optString("iconKey", "").trim()
            if (id.isEmpty() || label.isEmpty() || iconKey.isEmpty()) continue
            // Labels longer than six characters are dropped, so "Settings" (8) is rejected and
            // "Home" (4) passes.
            if (label.length > 6) continue
            // This lookup only works because icons was filled above, so the two sections must stay
            // in this order.
            if (!icons.containsKey(iconKey)) continue
            tabs.add(ZgTab(id, label, iconKey))
        }
        // Only the first five valid tabs are kept: with seven valid tabs, the sixth and seventh
        // are discarded.
        val finalTabs = tabs.take(5)
        if (finalTabs.isEmpty()) return@runCatching null

        // ---- tokens ----（缺省取默认，越界夹到范围内）
        val tokensObj = obj.optJSONObject("tokens")
        // If tokens is absent, tokensObj is null and every field takes its default.
        val tokens = ZgTabTokens(
            barHeightDp = intIn(tokensObj, "tabBarHeightDp", 54, 40, 90),
            iconSizeDp = intIn(tokensObj, "tabIconSizeDp", 26, 14, 44),
            labelSp = intIn(tokensObj, "tabLabelSp", 11, 8, 18),
            lineHeightSp = intIn(tokensObj, "tabLineHeightSp", 13, 9, 24),
            iconToLabelDp = intIn(tokensObj, "tabIconToLabelDp", 2, 0, 16),
            verticalPaddingDp = intIn(tokensObj, "tabVerticalPaddingDp", 4, 0, 16),
            selectedColorArgb = colorIn(tokensObj, "tabSelectedColor", 0xFF416EFDL),
            inactiveColorArgb = colorIn(tokensObj, "tabInactiveColor", 0xFFB0B0B0L),
            backgroundArgb = colorIn(tokensObj, "tabBackground", 0xFF000000L),
        )

        // icons also keeps entries that no surviving tab references.
        ZgUiConfig(
            version = version,
            minAppVersion = minAppVersion,
            tabs = finalTabs,
            icons = icons,
            tokens = tokens,
        )
    }.getOrNull()

    // ===== helpers =====

    private fun stringArray(arr: JSONArray?): List<String> {
        // A missing paths array gives an empty list, and the caller then skips that icon.
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i, "").trim()
            // Blank entries and entries longer than 4000 characters are dropped without failing
            // the icon.
            if (s.isNotEmpty() && s.length <= 4000) out.add(s)
        }
        return out
    }

    private fun intIn(o: JSONObject?, key: String, def: Int, min: Int, max: Int): Int {
        if (o == null) return def
        // Non-numeric values fall back to the default before clamping, and numbers are clamped: a
        // tabBarHeightDp of 120 becomes 90.
        return o.optInt(key, def).coerceIn(min, max)
    }

    private fun floatIn(o: JSONObject?, key: String, def: Float, min: Float, max: Float): Float {
        if (o == null) return def
        return o.optDouble(key, def.toDouble()).toFloat().coerceIn(min, max)
    }

    /** 解析 6 位 hex（"#RRGGBB" 或 "RRGGBB"）为带 alpha 的 long；失败取默认。 */
    private fun colorIn(o: JSONObject?, key: String, def: Long): Long {
        if (o == null) return def
        val hex = o.optString(key, "").trim().removePrefix("#")
        // "#416EFD" becomes "416EFD" and yields 0xFF416EFD. An eight-digit ARGB string fails this
        // length check and gets the default, so alpha is always fully opaque.
        if (hex.length != 6) return def
        // Non-hex text such as "GG0000" makes toLong throw, and the default is returned instead.
        return runCatching { 0xFF000000L or hex.toLong(16) }.getOrDefault(def)
    }
}
