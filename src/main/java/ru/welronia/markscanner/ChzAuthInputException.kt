package ru.welronia.markscanner

/**
 * A separate subtype lets callers tell bad auth input apart from other IllegalArgumentExceptions.
 */
class ChzAuthInputException : IllegalArgumentException { constructor(message: String) : super(message) }
