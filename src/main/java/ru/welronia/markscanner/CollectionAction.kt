/*
 * Actions offered on a collection screen, from scanning to deletion.
 */
package ru.welronia.markscanner

internal enum class CollectionAction {
    Add,
    Scan,
    ImportPdf,
    Sort,
    Export,
    Share,
    Back,
    More,
    Search,
    Forward,
    Delete,
}
