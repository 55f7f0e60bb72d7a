/*
 * Delegates a weather reload to the activity, suspending until loadWeather returns.
 */
package com.garsanix.ataktv

suspend fun reloadWeather(activity: MainMenuActivity) {
    activity.loadWeather()
}
