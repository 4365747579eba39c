/*
 * Code filters for a collection, each with an integer value and Russian title.
 */
package ru.welronia.markscanner

enum class CollectionCodeFilter(val value: Int, val title: String) {
    ALL(0, "Все"),
    IN_CIRCULATION(1, "В обороте"),
    PROBLEMATIC(2, "Проблемные"),
    NO_DATA(3, "Без данных"),
}
