/*
 * Declares the Retrofit endpoints for one station: its column layout, its fuel prices, and a ping
 * that reports the fuel chosen at a column. Each call puts the station id in the path and passes
 * apiKey and service as query parameters, and Retrofit leaves out a query parameter whose value is
 * null. NetworkResponse pairs the HTTP code with the parsed body, so observers can act on error
 * codes as well as on data.
 */
package ru.bratanor.dynamit.data.remote

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.bratanor.dynamit.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.dynamit.data.remote.models_fuels.FuelPriceFuelUp

// The HTTP status and the parsed body, null when there is none
data class NetworkResponse(val code: Int, val response: Any?)

interface FuelService {

    @GET("stations/{stationId}/columns")
    fun getStationStructure(
        @Path("stationId") stationId: String, @Query("apiKey") apiKey: String?, @Query("service") service: String?
    ): Call<List<ColumnInfoBenzuber>>

    @GET("stations/{stationId}/prices")
    fun getFuelPrices(
        @Path("stationId") stationId: String, @Query("apiKey") apiKey: String?, @Query("service") service: String?
    ): Call<List<FuelPriceFuelUp>>

    /**
     * fuelId goes into the query, so station 7, column 12 and fuel dt give
     * /stations/7/columns/12/ping?fuelId=dt&apiKey=key&service=app.
     */
    @POST("stations/{stationId}/columns/{columnId}/ping")
    fun pingColumn(
        @Path("stationId") stationId: String, @Path("columnId") columnId: String, @Query("fuelId") fuelId: String,
        @Query("apiKey") apiKey: String?, @Query("service") service: String?
    ): Call<Unit>
}
