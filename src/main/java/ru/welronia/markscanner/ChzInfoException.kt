/*
 * Exception that carries only a message about information requests.
 */
package ru.welronia.markscanner

class ChzInfoException(message: String) : Exception(message)
