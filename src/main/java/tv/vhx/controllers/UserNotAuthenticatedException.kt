package tv.vhx.controllers

/**
 * The call needs a signed-in user and nobody is signed in.
 */
class UserNotAuthenticatedException : Exception("No user is signed in")
