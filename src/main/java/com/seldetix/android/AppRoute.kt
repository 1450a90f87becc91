/*
 * Enumerates six named destinations, each carrying nothing beyond its name and ordinal.
 */
package com.seldetix.android

enum class AppRoute {
    Home,
    Editor,
    FilmStocks,
    About,
    ViewingStand,
    SavedPhotos,
}
