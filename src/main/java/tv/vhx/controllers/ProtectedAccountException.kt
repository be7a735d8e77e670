package tv.vhx.controllers

/**
 * The account is one the app may not delete.
 */
class ProtectedAccountException : Exception("This account can't be deleted from the app")
