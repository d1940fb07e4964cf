/*
 * Unit tests for ZgUiConfigCodec: parse keeps only usable tabs, trims icon paths and clamps or
 * drops tokens, and parse and openEnvelope return null for input that cannot be used.
 */
package top.gartenor.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZgUiConfigCodecTest {
    /**
     * One real path, one blank and one empty; only the real path survives, and strokeWidth 0.1 and
     * viewportSize 100 come out as 0.5 and 64.
     */
    private val icon = """{"paths":["M0,0 L1,1"," ",""],"viewportSize":100,"strokeWidth":0.1}"""

    @Test
    fun parseKeepsValidTabsAndClampsTokens() {
        val tabs = (1..7).joinToString(",") { """{"id":"t$it","label":"标签$it","iconKey":"i"}""" }
        val payload = """{"version":3,"icons":{"i":$icon,"empty":{"paths":[" "]}},
            "tabs":[{"id":"x","label":"七个字的标签啊","iconKey":"i"},{"id":"y","label":"无图","iconKey":"empty"},
            {"id":"z","label":"隐","iconKey":"i","visible":false},$tabs],
            "tokens":{"tabBarHeightDp":200,"tabLabelSp":"big","tabSelectedColor":"#112233","tabBackground":"#12"}}"""
        val config = ZgUiConfigCodec.parse(payload)!!
        // Trace: x is dropped for its seven-character label, y for an icon with no usable path, z
        // for being hidden, and t1 to t7 are cut to the first five.
        assertEquals(listOf("t1", "t2", "t3", "t4", "t5"), config.tabs.map { it.id })
        assertEquals(ZgIcon(listOf("M0,0 L1,1"), strokeWidth = 0.5f, viewportSize = 64f), config.icons["i"])
        // Height 200 is clamped to 90, the non-numeric label size and the short background colour
        // are ignored, and #112233 gains full alpha.
        assertEquals(ZgTabTokens(barHeightDp = 90, selectedColorArgb = 0xFF112233L), config.tokens)
    }

    @Test
    fun parseAndOpenRejectWhatCannotBeUsed() {
        // A negative version, a tab whose icon key is missing from icons, and non-JSON each reject
        // the whole config.
        assertNull(ZgUiConfigCodec.parse("""{"version":-1,"tabs":[]}"""))
        assertNull(ZgUiConfigCodec.parse("""{"icons":{},"tabs":[{"id":"a","label":"b","iconKey":"c"}]}"""))
        assertNull(ZgUiConfigCodec.parse("not json"))
        // An empty signature and one that fails verification both make openEnvelope return null.
        assertNull(ZgUiConfigCodec.openEnvelope("""{"payload":"e30=","sig":""}"""))
        assertNull(ZgUiConfigCodec.openEnvelope("""{"payload":"e30=","sig":"MEUCIQ=="}"""))
    }
}
