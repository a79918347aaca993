/*
 * Holds the station's network state across configuration changes: a Retrofit service built from
 * the base URL resource, and two LiveData values that receive each response's code and body. Any
 * HTTP answer, success or error, is stored together with its code. A transport failure stores
 * nothing, so observers keep the old value. loadStation chains the two reads, and the ping result
 * goes to no LiveData.
 */
package ru.bratanor.dynamit.domain.ui.fuel_station_detail

import android.app.Application

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.bratanor.dynamit.R
import ru.bratanor.dynamit.data.remote.FuelService
import ru.bratanor.dynamit.data.remote.NetworkResponse

class FuelStationDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val fuelService = Retrofit.Builder()
        .baseUrl(application.getString(R.string.fuel_service_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        // Callbacks come on the main thread, as on a device
        .callbackExecutor(ContextCompat.getMainExecutor(application))
        .build()
        .create(FuelService::class.java)

    val stationStructure = MutableLiveData<NetworkResponse>()
    val stationFuelPrices = MutableLiveData<NetworkResponse>()

    // Prices are asked for once the structure has come, so that they apply to the loaded columns
    fun loadStation(stationId: String, apiKey: String?, service: String?) =
        fuelService.getStationStructure(stationId, apiKey, service).postTo(stationStructure) {
            fuelService.getFuelPrices(stationId, apiKey, service).postTo(stationFuelPrices)
        }

    fun pingColumn(stationId: String, columnId: String, fuelId: String, apiKey: String?, service: String?) =
        fuelService.pingColumn(stationId, columnId, fuelId, apiKey, service).postTo(null)

    private fun <T> Call<T>.postTo(data: MutableLiveData<NetworkResponse>?, then: () -> Unit = {}) =
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // This sets value directly, which needs the main thread, and the callback executor
                // provides it. body() is null for a response that is not 2xx, so a 500 stores
                // NetworkResponse(500, null).
                data?.value = NetworkResponse(response.code(), response.body())
                // then runs after every HTTP answer, so prices are requested even when the
                // structure came back with an error code.
                then()
            }

            override fun onFailure(call: Call<T>, t: Throwable) {}
        })
}
