package ru.bratanor.dynamit

import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import ru.bratanor.dynamit.data.remote.NetworkResponse
import ru.bratanor.dynamit.domain.ui.fuel_station_detail.FuelStationDetailFragment

import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FuelStationTest {

    /**
     * There are two columns. Column 11 is numbered 1 and has fuel 92. Column 12 is numbered 2 and
     * has fuels 95 and dt.
     */
    private val columns = """[{"columnId":11,"columnNumber":1,"products":[{"productId":"92","productName":"AI-92"}]},
        {"columnId":12,"columnNumber":2,"products":[{"productId":"95","productName":"AI-95"},{"productId":"dt","productName":"DT"}]}]"""

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and stopServer
     * frees the port for the next one.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 8765) }

    @After
    fun stopServer() = server.shutdown()

    private fun open(vararg answers: MockResponse): MainActivity {
        answers.forEach(server::enqueue)
        val intent = Intent(getApplication(), MainActivity::class.java).putExtra("address", "Lenina 1")
            .putExtra("stationId", "7").putExtra("apiKey", "key").putExtra("service", "app")
        // setup() runs create, start and resume, so by the time this returns the fragment has been
        // added and its structure request sent.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Robolectric's paused looper runs posted tasks only when idled. Advancing 20 ms of virtual
     * time also runs tasks delayed by up to that much.
     */
    private fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun waitUntil(condition: () -> Boolean) {
        // Up to 200 rounds with a 10 ms real sleep each, about 2 s in all, give the HTTP threads
        // time to answer.
        repeat(200) { idle(); if (condition()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * Index 0 is the fragment MainActivity added. The pager's pages live in that fragment's child
     * manager, not in this list.
     */
    private val MainActivity.station get() = supportFragmentManager.fragments[0] as FuelStationDetailFragment

    /**
     * The third, empty answer serves the ping that a fuel tap sends. Waiting for prices means both
     * reads have finished.
     */
    private fun openLoaded(prices: String = "[]") = open(MockResponse().setBody(columns), MockResponse().setBody(prices),
        MockResponse()).also { waitUntil { it.station.viewModel.stationFuelPrices.value != null } }

    private fun MainActivity.tap(list: Int, position: Int) {
        // The double bang fails if the row is not laid out. Idling afterwards lets observers and
        // rebinding run before the test checks anything.
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * Only attached children are read, so rows scrolled off screen do not appear in the result.
     */
    private fun MainActivity.rows(list: Int, id: Int) = findViewById<RecyclerView>(list).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(id) }
    }

    private fun MainActivity.texts(list: Int, id: Int) = rows(list, id).map { "${it.text}" }

    @Test
    fun openingStationFillsColumnsAndKeepsChoiceOff() {
        val activity = openLoaded()

        assertEquals("Lenina 1", activity.findViewById<TextView>(R.id.address).text)
        assertEquals(listOf("1", "2"), activity.texts(R.id.column_recycler, R.id.column_number))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.next_button).visibility)
        assertEquals(false, activity.findViewById<ViewPager2>(R.id.stages_view_pager).isUserInputEnabled)
        assertEquals(false, activity.findViewById<RecyclerView>(R.id.fuel_recycler).isNestedScrollingEnabled)
    }

    @Test
    fun nonOkStructureLeavesColumnsAsTheyWere() {
        // The empty second answer serves the price request, which the view model sends even after
        // the 500.
        val activity = open(MockResponse().setBody(columns).setResponseCode(500), MockResponse())
        waitUntil { activity.station.viewModel.stationStructure.value != null }

        assertEquals(0, activity.station.columns.size)
    }

    @Test
    fun pickingColumnShowsItsFuelsAndRepaintsTheLastOne() {
        val activity = openLoaded("""[{"id": "95", "price": "55.20"}]""")
        val selected = activity.getColor(R.color.f_columns_list_item_title_selected)
        val numbers = { activity.rows(R.id.column_recycler, R.id.column_number).map { it.currentTextColor } }

        // Picking column 1 and then its fuel 92 paints row 0 as selected, and the tap on row 1
        // that follows must move the selected look there and clear the fuel.
        activity.tap(R.id.column_recycler, 0)
        activity.tap(R.id.fuel_recycler, 0)
        assertEquals(selected, numbers()[0])
        activity.tap(R.id.column_recycler, 1)

        assertEquals(listOf(activity.getColor(R.color.f_columns_list_item_title), selected), numbers())
        assertEquals(listOf("AI-95", "DT"), activity.texts(R.id.fuel_recycler, R.id.fuel_title))
        // Only 95 has a price in the answer, so DT's null price shows as empty text.
        assertEquals(listOf("55.20", ""), activity.texts(R.id.fuel_recycler, R.id.fuel_price))
        assertNull(activity.station.selectedFuel)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.next_button).visibility)
    }

    @Test
    fun pickingFuelPingsColumnAndNextMovesToNextStage() {
        val activity = openLoaded()
        val pager = activity.findViewById<ViewPager2>(R.id.stages_view_pager)

        activity.tap(R.id.column_recycler, 1)
        activity.tap(R.id.fuel_recycler, 1)
        // The structure and price requests come first in the server's record, so the third request
        // taken is the ping.
        repeat(2) { server.takeRequest() }
        // Row 1 is column 12 and its second fuel is dt. apiKey and service come from the intent
        // extras.
        assertEquals("/stations/7/columns/12/ping?fuelId=dt&apiKey=key&service=app", server.takeRequest().path)
        assertEquals(true, pager.isUserInputEnabled)

        activity.findViewById<View>(R.id.next_button).performClick()
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun newPricesResetTheChoice() {
        val activity = openLoaded()
        activity.tap(R.id.column_recycler, 0)
        activity.tap(R.id.fuel_recycler, 0)

        // Setting the value directly works because Robolectric runs the test body on the main
        // looper's thread.
        activity.station.viewModel.stationFuelPrices.value = NetworkResponse(200, emptyList<Any>())
        idle()

        assertNull(activity.station.selectedColumn)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fuel_recycler).visibility)
    }

    @Test
    fun unauthorizedPricesEndTheSession() {
        val preferences = getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // A stored token lets the test show that ending the session clears these preferences.
        preferences.edit().putString("token", "secret").apply()
        val activity = open(MockResponse().setBody(columns), MockResponse().setResponseCode(401))
        waitUntil { activity.isFinishing }

        assertEquals(activity.getString(R.string.kill_auth_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyMap<String, Any>(), preferences.all)
        // The screen restarts itself: the next activity it starts is MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
