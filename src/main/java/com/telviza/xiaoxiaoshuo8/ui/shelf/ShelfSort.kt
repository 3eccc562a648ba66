package com.telviza.xiaoxiaoshuo8.ui.shelf

/**
 * Shelf order, saved by name() under "shelf_sort". The sort dialog lists the entries in this order.
 */
enum class ShelfSort { RecentRead, Favorite, Update }
