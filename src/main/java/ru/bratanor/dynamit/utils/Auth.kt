package ru.bratanor.dynamit.utils

import android.content.SharedPreferences

// These preferences hold the stored auth alone
fun killAuth(preferences: SharedPreferences) = preferences.edit().clear().apply()
