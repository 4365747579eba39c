/*
 * Signals invalid token input as an IllegalArgumentException subtype.
 */
package ru.welronia.markscanner

class ChzAuthInputException(message: String) : IllegalArgumentException(message)
