/*
 * Uses the fixed city Ankara for both the label and the weather UI refresh.
 */
package com.garsanix.ataktv

suspend fun setDefaultCity(activity: MainMenuActivity) {
    activity.tvWeatherCity.text = "Ankara"
    activity.updateWeatherUi("Ankara")
}
