/*
 * Drives the first step of a fuel station detail flow, where the user picks a pump column and then
 * one of that column's fuels. It must be hosted inside a FuelStationDetailFragment, whose args,
 * view model, column list and selection fields it reads and writes throughout. Station structure
 * from the view model is turned into ColumnInfoDomain objects kept in the parent's list, and price
 * updates later patch those same objects in place. Every refresh goes through updateUIWithNewData,
 * which clears both selections and redraws the columns. Picking a column shows its fuels and
 * clears the fuel choice, and picking a fuel pings the column and may reveal the Next button.
 */
package ru.bratanor.dynamit.domain.ui.fuel_station_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.yandex.metrica.YandexMetrica

import ru.bratanor.dynamit.MainActivity
import ru.bratanor.dynamit.R
import ru.bratanor.dynamit.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.dynamit.data.remote.models_fuels.FuelPriceFuelUp
import ru.bratanor.dynamit.data.remote.models_fuels.findFuelById
import ru.bratanor.dynamit.databinding.FragmentFuelStationDetailFirstStageBinding
import ru.bratanor.dynamit.domain.adapters.ColumnFuelClickListener
import ru.bratanor.dynamit.domain.adapters.ColumnsListAdapter
import ru.bratanor.dynamit.domain.adapters.FuelsListAdapter
import ru.bratanor.dynamit.domain.adapters.StationColumnItemListener
import ru.bratanor.dynamit.domain.models.ColumnInfoDomain
import ru.bratanor.dynamit.domain.models.FuelInfoDomain
import ru.bratanor.dynamit.utils.killAuth

class FirstStageFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments; all input comes from the parent fragment's args once the view is
         * created.
         */
        @JvmStatic
        fun newInstance() = FirstStageFragment()
    }

    /**
     * Set in onCreateView, so touching it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentFuelStationDetailFirstStageBinding
    /**
     * Both adapters are created in the setup methods below and must exist before the observers
     * run, because updateUIWithNewData uses both.
     */
    private lateinit var columnsAdapter: ColumnsListAdapter
    private lateinit var fuelsAdapter: FuelsListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment returns the root itself and the container
        // attaches it.
        binding = FragmentFuelStationDetailFirstStageBinding.inflate(inflater, container, false)
        // Each parentFragment cast throws ClassCastException if this fragment is hosted by
        // anything but FuelStationDetailFragment.
        binding.address.text = (parentFragment as FuelStationDetailFragment).args.address
        binding.nextButton.setOnClickListener {
            (parentFragment as FuelStationDetailFragment).nextStage()
        }

        setupFuelsRecycler()
        setupColumnsRecycler()
        // Runs once at creation so the button and ViewPager swiping start in the state that
        // matches the parent's current selection.
        setNextButtonVisibility()

        // Observers are tied to viewLifecycleOwner, and LiveData sends its latest value when they
        // become active, so data loaded earlier is drawn when the view is recreated.
        observeStationStructureChange()
        observeStationFuelPriceChange()

        return binding.root
    }

    // Пока колонка не выбрана, список видов топлива скрыт (он скрывается при каждом обновлении данных станции)
    // Как только клиент выбрал колонку, становятся видны виды топлива,
    // которые доступны для выбранной колонки
    private fun hideFuelRelatedViews() {
        // GONE rather than INVISIBLE, so the hidden fuel section takes up no layout space.
        binding.fuelLabel.visibility = View.GONE
        binding.fuelRecycler.visibility = View.GONE
    }

    private fun showFuelRelatedViews() {
        binding.fuelLabel.visibility = View.VISIBLE
        binding.fuelRecycler.visibility = View.VISIBLE
    }


    private fun setupFuelsRecycler() {

        binding.fuelRecycler.setHasFixedSize(true)

        // Fuels are laid out four per row.
        binding.fuelRecycler.layoutManager = GridLayoutManager(context, 4)

        fuelsAdapter = FuelsListAdapter(ColumnFuelClickListener { data, pos ->

            // Получение ViewHolder'ов для двух элементов RecyclerView, представляющих предыдущую и новую выбранные позиции в списке топлива
            val previousSelectedViewHolder = fuelsAdapter.selectedItemPosition?.let { position ->
                binding.fuelRecycler.findViewHolderForAdapterPosition(position) as? FuelsListAdapter.FuelViewHolder
            }
            // findViewHolderForAdapterPosition returns null for items that are not laid out, so
            // the safe calls below skip restyling for those rows.
            val newSelectedViewHolder = binding.fuelRecycler.findViewHolderForAdapterPosition(pos) as? FuelsListAdapter.FuelViewHolder


            // Сбрасывание фона на дефолтный для элемента топлива с предыдущей позицией
            previousSelectedViewHolder?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
            // If the same fuel is tapped again, the previous and new holders are one view: it is
            // reset first and then restyled as selected, so it stays highlighted.
            previousSelectedViewHolder?.binding?.fuelPrice?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title))
            previousSelectedViewHolder?.binding?.fuelTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title))

            // Меняем цвет фона для выбранного элемента топлива
            newSelectedViewHolder?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            newSelectedViewHolder?.binding?.fuelPrice?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected))
            newSelectedViewHolder?.binding?.fuelTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected))

            // Сохранение текущей позиции элемента топлива, который нужно сделать выделенным
            fuelsAdapter.selectedItemPosition = pos


            // Сохранение выбранного топлива в родительском фрагменте
            (parentFragment as FuelStationDetailFragment).selectedFuel = data

            // The fuel list only becomes visible after a column is picked, so a column is normally
            // set here; the check guards the !! below.
            if ((parentFragment as FuelStationDetailFragment).selectedColumn != null) {
                (parentFragment as FuelStationDetailFragment).viewModel.pingColumn(
                    (parentFragment as FuelStationDetailFragment).args.stationId,
                    (parentFragment as FuelStationDetailFragment).selectedColumn!!.columnId,
                    data.id,
                    (parentFragment as FuelStationDetailFragment).args.apiKey,
                    (parentFragment as FuelStationDetailFragment).args.service
                )
            }

            // selectedFuel was set just above, so the button appears if a column is also selected.
            setNextButtonVisibility()

            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()

        })


        binding.fuelRecycler.adapter = fuelsAdapter
        binding.fuelRecycler.isNestedScrollingEnabled = false
    }

    private fun setupColumnsRecycler() {

        binding.columnRecycler.setHasFixedSize(true)
        // Columns are laid out five per row.
        binding.columnRecycler.layoutManager = GridLayoutManager(requireContext(), 5)

        columnsAdapter = ColumnsListAdapter(StationColumnItemListener { data, pos ->



            // Получение ViewHolder'ов для двух элементов RecyclerView, представляющих предыдущую и новую выбранные позиции в списке колонок
            val previousSelectedViewHolder = columnsAdapter.selectedPosition?.let { position ->
                binding.columnRecycler.findViewHolderForAdapterPosition(position) as? ColumnsListAdapter.ColumnViewHolder
            }
            // The previous position is read before selectedPosition is overwritten below, so the
            // old highlight can be cleared.
            val newSelectedViewHolder = binding.columnRecycler.findViewHolderForAdapterPosition(pos) as? ColumnsListAdapter.ColumnViewHolder


            // Сбрасывание фона на дефолтный для элемента колонки с предыдущей позицией
            previousSelectedViewHolder?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
            previousSelectedViewHolder?.binding?.columnNumber?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title))


            // Меняем цвет фона для элемента колонки
            newSelectedViewHolder?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            newSelectedViewHolder?.binding?.columnNumber?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title_selected))


            // Представления связанные с видами топлива становятся видны пользователю
            showFuelRelatedViews()

            // Submitting null first empties the fuel list, so every fuel row for the new column is
            // bound afresh and none keeps the highlight from the previous column.
            fuelsAdapter.selectedItemPosition = null
            fuelsAdapter.submitList(null)
            fuelsAdapter.submitList(data.fuels)
            // Stored after the holders were looked up, so the next tap can find this column as the
            // previous selection.
            columnsAdapter.selectedPosition = pos
            // Forces the newly shown fuel section to be measured and redrawn after its visibility
            // change.
            binding.fuelLabel.requestLayout()
            binding.fuelLabel.invalidate()
            binding.fuelRecycler.requestLayout()
            binding.fuelRecycler.invalidate()

            // Сбрасывание значения выбранного топлива, поскольку доступные для выбранной колонки топливо так же изменятся
            (parentFragment as FuelStationDetailFragment).selectedFuel = null

            // Сохранение выбранной колонки в родительском фрагменте
            (parentFragment as FuelStationDetailFragment).selectedColumn = data


            setNextButtonVisibility()

            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()

        })

        binding.columnRecycler.adapter = columnsAdapter
        binding.columnRecycler.isNestedScrollingEnabled = false
    }


    // Если пользователь выбрал колонку и вид топлива, то показываем кнопку Вперед
    private fun setNextButtonVisibility() {
        val selectedColumn = (parentFragment as FuelStationDetailFragment).selectedColumn
        val selectedFuel = (parentFragment as FuelStationDetailFragment).selectedFuel
        // Both choices are needed: with a column picked and fuel still null, the button is GONE
        // and swiping is off.
        binding.nextButton.visibility = if(selectedFuel != null && selectedColumn != null) View.VISIBLE else View.GONE

        // Если Колонка и Вид топлива не выбраны, то блокирует возможность пролистывать экраны оплаты с помощью свайпов
        (parentFragment as FuelStationDetailFragment).binding.stagesViewPager.isUserInputEnabled = selectedFuel != null && selectedColumn != null
    }


    private fun observeStationStructureChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.stationStructure.observe(viewLifecycleOwner) {
            // A null value, a null response or a code other than 200 leaves the current list and
            // selections untouched.
            if (it != null) {
                val columns = it.response as List<ColumnInfoBenzuber>?
                if (columns != null) {
                    if (it.code == 200) {
                        (parentFragment as FuelStationDetailFragment).columns.clear()
                        columns.forEach { item ->
                            (parentFragment as FuelStationDetailFragment).columns.add(
                                ColumnInfoDomain(
                                    item.columnId.toString(),
                                    item.columnNumber.toString(),
                                    item.columnLocked,
                                    item.postpay,
                                    item.products.map { fuel ->
                                        FuelInfoDomain(
                                            fuel.productId,
                                            fuel.productName,
                                            fuel.productPrice.toString()
                                        )
                                    }
                                )
                            )
                        }
                        // Passes the parent's own list instance, which the price observer later
                        // edits in place.
                        updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)

                    }
                }
            }
        }
    }

    /**
     * Every call wipes the user's column and fuel choice, so any structure or price update sends
     * the user back to picking a column.
     */
    private fun updateUIWithNewData(columns: MutableList<ColumnInfoDomain>) {
        (parentFragment as FuelStationDetailFragment).selectedFuel = null
        (parentFragment as FuelStationDetailFragment).selectedColumn = null
        columnsAdapter.selectedPosition = null
        fuelsAdapter.selectedItemPosition = null

        // The fuel list is emptied because no column is selected after a refresh.
        fuelsAdapter.submitList(null)
        // The same list instance is resubmitted each time, and ListAdapter ignores a list
        // identical to the current one; submitting null first makes the new submission actually
        // rebind.
        columnsAdapter.submitList(null)
        columnsAdapter.submitList(columns)

        binding.columnRecycler.requestLayout()
        binding.columnRecycler.invalidate()

        // The fuel section stays hidden until the user picks a column again.
        hideFuelRelatedViews()
        setNextButtonVisibility()
    }

    private fun observeStationFuelPriceChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.stationFuelPrices.observe(viewLifecycleOwner) { networkResponse ->
            if (networkResponse != null) {
                // A 401 signs the user out: it shows a toast, reports the event, clears saved
                // auth, starts MainActivity and finishes the current activity.
                if (networkResponse.code == 401) {
                    // Uses the same "preferences" file that killAuth clears.
                    val preferences = requireActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    Toast.makeText(requireContext(), getString(R.string.kill_auth_toast), Toast.LENGTH_SHORT).show()
                    YandexMetrica.reportEvent(getString(R.string.kill_auth_toast))
                    killAuth(preferences)
                    startActivity(Intent(requireContext(), MainActivity::class.java))
                    requireActivity().finish()
                } else {
                    // Any other code is processed here, but prices are applied only when the
                    // response is non-null and the code is 200.
                    val prices = networkResponse.response as List<FuelPriceFuelUp>?
                    if (prices != null) {
                        if (networkResponse.code == 200) {

                            // Find prices for each fuel in columns
                            val columns = (parentFragment as FuelStationDetailFragment).columns

                            // Prices are written into the same FuelInfoDomain objects stored in
                            // the parent's columns, so the change shows on the next submit.
                            columns.forEach { column ->
                                column.fuels.forEach { fuel ->
                                    val fuelPrice = prices.findFuelById(fuel.id)
                                    // A fuel whose id is not in the price list ends up with a null
                                    // price, overwriting any value it had before.
                                    fuel.price = fuelPrice?.price
                                }
                            }

                            // Redraws with the updated prices, which also clears the current
                            // column and fuel selection.
                            updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                        }
                    }
                }
            }
        }

    }
}
