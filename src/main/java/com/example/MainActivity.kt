/*
 * Hosts the single Compose screen, passing the activity-scoped SolarCalViewModel and one
 * OfflineWebCacheManager to SolarCalScreen inside the app theme.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.example.data.OfflineWebCacheManager
import com.example.ui.SolarCalScreen
import com.example.ui.SolarCalViewModel
import com.example.ui.theme.SolarCalTheme

class MainActivity : ComponentActivity() {

    private val viewModel: SolarCalViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager uses the application context, and a new one is made on every onCreate, while
        // the view model outlives the activity.
        val offlineWebCacheManager = OfflineWebCacheManager(applicationContext)
        setContent {
            SolarCalTheme {
                SolarCalScreen(viewModel, offlineWebCacheManager)
            }
        }
    }
}
