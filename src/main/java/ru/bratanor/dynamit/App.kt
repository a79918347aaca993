/*
 * Activates the AppMetrica library once, when the process starts, using the API key from string
 * resources, so that any later component can report events.
 */
package ru.bratanor.dynamit

import android.app.Application

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // reportEvent throws until YandexMetrica is activated
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_api_key)).build())
    }
}
