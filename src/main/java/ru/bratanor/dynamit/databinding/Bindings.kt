/*
 * Binds layout views to typed properties. Each companion inflate loads its layout through the
 * private helper, and the constructor looks up each child view by id once. The helper always
 * inflates without attaching and then adds the view to the parent itself when asked, so a call
 * with attachToParent set to true needs a non-null parent.
 */
package ru.bratanor.dynamit.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import ru.bratanor.dynamit.R

// View bindings written by hand as the view binding generator makes them, since no Gradle plugin runs here

private fun inflate(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean) =
    inflater.inflate(layout, parent, false).also { if (attachToParent) parent!!.addView(it) }

/**
 * This is the root of the station screen: a progress bar for the first stage and the pager that
 * holds the stages.
 */
class FragmentFuelStationDetailBinding(val root: View) {
    val firstStageProgress: ProgressBar = root.findViewById(R.id.first_stage_progress)
    val stagesViewPager: ViewPager2 = root.findViewById(R.id.stages_view_pager)

    companion object {
        // The fragment passes false for attachToParent and returns root from onCreateView, which
        // leaves attaching the view to the fragment manager.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentFuelStationDetailBinding(inflate(inflater, R.layout.fragment_fuel_station_detail, parent, attachToParent))
    }
}

/**
 * These are the views of the first stage page: the address, the next button, and the fuel and
 * column lists.
 */
class FragmentFuelStationDetailFirstStageBinding(val root: View) {
    val address: TextView = root.findViewById(R.id.address)
    val nextButton: Button = root.findViewById(R.id.next_button)
    val fuelLabel: TextView = root.findViewById(R.id.fuel_label)
    val fuelRecycler: RecyclerView = root.findViewById(R.id.fuel_recycler)
    val columnRecycler: RecyclerView = root.findViewById(R.id.column_recycler)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = FragmentFuelStationDetailFirstStageBinding(
            inflate(inflater, R.layout.fragment_fuel_station_detail_first_stage, parent, attachToParent)
        )
    }
}

/**
 * This is one row of the column list. The adapter inflates it with attachToParent set to false
 * because RecyclerView attaches rows itself.
 */
class ItemColumnBinding(val root: View) {
    val columnNumber: TextView = root.findViewById(R.id.column_number)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemColumnBinding(inflate(inflater, R.layout.item_column, parent, attachToParent))
    }
}

/**
 * This is one row of the fuel list, with a title and a price that the adapter fills on each bind.
 */
class ItemFuelBinding(val root: View) {
    val fuelTitle: TextView = root.findViewById(R.id.fuel_title)
    val fuelPrice: TextView = root.findViewById(R.id.fuel_price)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemFuelBinding(inflate(inflater, R.layout.item_fuel, parent, attachToParent))
    }
}
