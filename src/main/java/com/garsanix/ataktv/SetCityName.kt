/*
 * Puts the city in the weather label, then refreshes the weather UI for it.
 */
package com.garsanix.ataktv

suspend fun setCityName(activity: MainMenuActivity, city: String) {
    activity.tvWeatherCity.text = city
    activity.updateWeatherUi(city)
}
