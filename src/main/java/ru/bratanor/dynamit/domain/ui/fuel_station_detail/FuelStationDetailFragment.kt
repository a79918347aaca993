/*
 * Station detail screen. It reads the station arguments, starts loading through a ViewModel and
 * shows the payment stages in a ViewPager2 whose first page is the column and fuel picker. The
 * ViewModel outlives recreation, so a load starts only while no structure response has arrived.
 * columns, selectedColumn and selectedFuel hold the picker's state, and the progress bar counts
 * how many of the two choices are made.
 */
package ru.bratanor.dynamit.domain.ui.fuel_station_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter

import ru.bratanor.dynamit.databinding.FragmentFuelStationDetailBinding
import ru.bratanor.dynamit.domain.models.ColumnInfoDomain
import ru.bratanor.dynamit.domain.models.FuelInfoDomain

class FuelStationDetailFragment : Fragment() {

    class Args(arguments: Bundle) {
        val address = arguments.getString("address")
        /**
         * A missing stationId throws here on the first access to args. MainActivity adds this
         * fragment only when its intent has that key.
         */
        val stationId = arguments.getString("stationId")!!
        val apiKey = arguments.getString("apiKey")
        val service = arguments.getString("service")
    }

    val args by lazy { Args(requireArguments()) }
    val viewModel by lazy { ViewModelProvider(this)[FuelStationDetailViewModel::class.java] }
    lateinit var binding: FragmentFuelStationDetailBinding

    val columns = mutableListOf<ColumnInfoDomain>()
    var selectedColumn: ColumnInfoDomain? = null
    var selectedFuel: FuelInfoDomain? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This tests the value rather than a flag, so a load whose response never arrived, for
        // example after a network failure, is sent again on the next creation.
        if (viewModel.stationStructure.value == null) {
            viewModel.loadStation(args.stationId, args.apiKey, args.service)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFuelStationDetailBinding.inflate(inflater, container, false)
        // The later payment stages are not part of this app: a blank page stands for them
        binding.stagesViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) = if (position == 0) FirstStageFragment.newInstance() else Fragment()
        }
        progressFirstStageStatus()
        return binding.root
    }

    fun nextStage() {
        // ViewPager2 keeps the index within its 2 pages, so calling this on the last page leaves
        // the pager there.
        binding.stagesViewPager.currentItem += 1
    }

    // 0: nothing chosen, 1: a column, 2: a column and a fuel
    fun progressFirstStageStatus() {
        // For example, a chosen column with no fuel gives listOfNotNull(column).size, which is 1.
        binding.firstStageProgress.progress = listOfNotNull(selectedColumn, selectedFuel).size
    }
}
