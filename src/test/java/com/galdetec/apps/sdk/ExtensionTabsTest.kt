/*
 * Checks tab configuration from raw data to screen. ExtensionTabsParser.parse turns a map of raw
 * per-app tabs and tokens into an ExtensionTabsConfig, and config.state picks the selected tab.
 * ExtensionTabBar then draws the state's tabs with the config's tokens and reports each tap
 * through onSelect.
 */
package com.galdetec.apps.sdk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.gartenor.app.repairComposeDispatcher

@RunWith(RobolectricTestRunner::class)
class ExtensionTabsTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun repair() = repairComposeDispatcher()

    /**
     * After the first tab, each entry is built to be dropped or changed: a mixed-case id, a
     * disabled tab, a blank label, a repeated id, and six extra tabs that push the list past the
     * length the parser keeps.
     */
    private val raw = mapOf(
        "whale" to ExtensionTabsParser.RawApp(
            tabs = listOf(
                ExtensionTabsParser.RawTab("home", "首页", "home"),
                ExtensionTabsParser.RawTab("Bad-Id", "坏", "x"),
                ExtensionTabsParser.RawTab("off", "关", "x", enabled = false),
                ExtensionTabsParser.RawTab("cart", " ", "cart"),
                ExtensionTabsParser.RawTab("home", "重复", "home"),
            ) + (1..6).map { ExtensionTabsParser.RawTab("t$it", "标签$it", "dot") },
            tokens = mapOf("barHeightDp" to 120, "labelSp" to 2),
        ),
    )

    @Test
    fun parserStateAndBarDrawAndReportTaps() {
        val config = ExtensionTabsParser.parse("whale", raw)
        // The test expects Bad-Id, off and the second home to be gone, and only six entries to
        // survive, so t5 and t6 fall away.
        assertEquals(listOf("home", "cart", "t1", "t2", "t3", "t4"), config.tabs.map { it.id })
        assertEquals("cart", config.tabs[1].label)
        // Token values come back changed: 120 is expected as 88 and 2 as 8.
        assertEquals(88 to 8, config.tokens.barHeightDp to config.tokens.labelSp)
        assertEquals(ExtensionTabsConfig(), ExtensionTabsParser.parse("missing", raw))
        assertNull(ExtensionTabsConfig(listOf(ExtensionTabSpec(" ", "x", "y"))).state())
        // An id that is not among the tabs falls back to the first tab, home.
        val state = config.state(preferredId = "nope")!!
        assertEquals("home", state.selectedId)
        assertEquals("t2", config.state("t2")!!.selectedId)

        val taps = mutableListOf<String>()
        // The dot icon holds text that is not a path. Tab t4 uses it, and the later click on 标签4
        // shows the bar still draws that tab.
        val icons = mapOf("home" to ExtensionIcon(listOf("M4,4 H20 V20 H4 Z")), "dot" to ExtensionIcon(listOf("not a path")))
        compose.setContent {
            // The selection is kept in remembered state that onSelect updates, so the bar
            // recomposes with the tapped tab.
            var selected by remember { mutableStateOf(state.selectedId) }
            ExtensionTabBar(
                tabs = state.tabs,
                selectedId = selected,
                iconOf = { icons[it] },
                onSelect = { taps += it; selected = it },
                colors = ExtensionTabColors(Color.Black, Color.Blue, Color.Gray),
                tokens = config.tokens,
            )
        }
        compose.onNodeWithText("首页").assertExists()
        compose.onNodeWithText("标签4").performClick()
        // The blank label was replaced by the id, so the cart tab is found by the text cart.
        compose.onNodeWithText("cart").performClick()
        assertEquals(listOf("t4", "cart"), taps)
    }
}
