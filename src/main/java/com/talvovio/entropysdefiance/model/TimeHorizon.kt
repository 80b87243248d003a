/*
 * Lists five time horizons, each with a display title, declared shortest to longest.
 */
package com.talvovio.entropysdefiance.model

enum class TimeHorizon(val title: String) { 
    Today("Today"), 
    ThisWeek("This Week"), 
    ThisMonth("This Month"), 
    ThisYear("This Year"), 
    ThisLife("This Life") 
}
