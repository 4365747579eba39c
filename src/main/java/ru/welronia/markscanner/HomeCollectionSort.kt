/*
 * Sort orders for the home collection list, each carrying its display label.
 */
package ru.welronia.markscanner

enum class HomeCollectionSort(val label: String) {
    NEWEST("Сначала новые"),
    NAME("По названию"),
    COUNT("По числу КМ")
}
