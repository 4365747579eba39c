package ru.welronia.markscanner

/**
 * Thrown by requireChzTokenNotExpired and ChzTokenStore once the token's expire date has passed.
 */
class ChzTokenExpiredException : Exception("Срок действия токена ЧЗ истёк.")
