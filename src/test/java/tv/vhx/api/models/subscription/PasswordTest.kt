/*
 * Checks Password.isValidPassword: six or more characters pass even with a space inside, while
 * five characters, six spaces or null fail.
 */
package tv.vhx.api.models.subscription

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordTest {

    @Test
    fun aPasswordHasSixCharactersNotAllBlank() {
        assertTrue(Password.isValidPassword("alice-pass-1"))
        assertTrue(Password.isValidPassword("abc 12"))
        assertFalse(Password.isValidPassword("abc12"))
        assertFalse(Password.isValidPassword("      "))
        assertFalse(Password.isValidPassword(null))
    }
}
