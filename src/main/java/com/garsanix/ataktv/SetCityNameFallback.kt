/*
 * Same steps as setCityName: labels the city, then refreshes the weather UI for it.
 */
package com.garsanix.ataktv

suspend fun setCityNameFallback(activity: MainMenuActivity, city: String) {
    activity.tvWeatherCity.text = city
    activity.updateWeatherUi(city)
}
