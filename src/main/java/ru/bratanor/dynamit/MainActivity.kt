/*
 * Hosts the station detail screen, with no layout of its own.
 */
package ru.bratanor.dynamit

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import ru.bratanor.dynamit.domain.ui.fuel_station_detail.FuelStationDetailFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a session end it is started with no station
        if (savedInstanceState == null && intent.hasExtra("stationId")) {
            // The check on a null saved state keeps a recreated activity from adding a second copy
            // of the fragment, because the fragment manager restores the first one itself.
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, FuelStationDetailFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
