/*
 * Exception subclass that carries nothing but its message.
 */
package ru.welronia.markscanner

class PdfImportException(message: String) : Exception(message)
