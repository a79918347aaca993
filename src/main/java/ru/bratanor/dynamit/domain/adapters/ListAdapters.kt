/*
 * RecyclerView adapters for a station's columns and for the fuels of one column. Each adapter
 * reports a tapped row and its position to a listener. Both adapters diff by whole-value equality,
 * so a row whose data changes in any field counts as removed and reinserted rather than updated.
 * Each bind resets the row to the unselected background and text color.
 */
package ru.bratanor.dynamit.domain.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import ru.bratanor.dynamit.R
import ru.bratanor.dynamit.databinding.ItemColumnBinding
import ru.bratanor.dynamit.databinding.ItemFuelBinding
import ru.bratanor.dynamit.domain.models.ColumnInfoDomain
import ru.bratanor.dynamit.domain.models.FuelInfoDomain

fun interface StationColumnItemListener {
    fun onClick(data: ColumnInfoDomain, pos: Int)
}

/**
 * Identity and content are both defined by equals. For example, a fuel whose price changes from
 * null to "55.20" is treated as a different item.
 */
class EqualityDiffCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

class ColumnsListAdapter(private val listener: StationColumnItemListener) :
    ListAdapter<ColumnInfoDomain, ColumnsListAdapter.ColumnViewHolder>(EqualityDiffCallback()) {

    var selectedPosition: Int? = null

    class ColumnViewHolder(val binding: ItemColumnBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ColumnViewHolder(ItemColumnBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) {
        val column = getItem(position)
        holder.binding.columnNumber.text = column.columnNumber
        // A reused row never keeps the selected look
        holder.binding.root.setBackgroundResource(R.drawable.f_fuels_list_item_row_bg)
        holder.binding.columnNumber.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.f_columns_list_item_title))
        /**
         * bindingAdapterPosition is read when the click happens, not captured at bind time, so the
         * reported position follows later moves. It can be NO_POSITION (-1) while the row is being
         * removed.
         */
        holder.itemView.setOnClickListener { listener.onClick(column, holder.bindingAdapterPosition) }
    }
}

fun interface ColumnFuelClickListener {
    fun onClick(data: FuelInfoDomain, pos: Int)
}

class FuelsListAdapter(private val listener: ColumnFuelClickListener) :
    ListAdapter<FuelInfoDomain, FuelsListAdapter.FuelViewHolder>(EqualityDiffCallback()) {

    var selectedItemPosition: Int? = null

    class FuelViewHolder(val binding: ItemFuelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FuelViewHolder(ItemFuelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: FuelViewHolder, position: Int) {
        val fuel = getItem(position)
        /**
         * The title and the price share one color, so a reused row loses any selected look on both
         * texts.
         */
        val titleColor = ContextCompat.getColor(holder.itemView.context, R.color.f_fuels_list_item_title)
        holder.binding.fuelTitle.text = fuel.name
        /**
         * A null price sets empty text, which is why the test sees "" for a fuel that has no
         * price.
         */
        holder.binding.fuelPrice.text = fuel.price
        holder.binding.root.setBackgroundResource(R.drawable.f_fuels_list_item_row_bg)
        holder.binding.fuelTitle.setTextColor(titleColor)
        holder.binding.fuelPrice.setTextColor(titleColor)
        holder.itemView.setOnClickListener { listener.onClick(fuel, holder.bindingAdapterPosition) }
    }
}
