package com.elteza.remote

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import facil.stubs.DeviceStandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun mainScreenShowsTheIdentity() {
        DeviceStandIns.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Identidad protegida lista").assertExists()
        }
    }
}
