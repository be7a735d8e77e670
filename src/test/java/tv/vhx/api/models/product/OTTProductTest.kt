/*
 * Checks OTTProduct's pre-order and rental rules on products parsed from JSON, measured against a
 * fixed now. A pre-order holds until its release date, or with no end when it has none. A rental
 * lasts two days when no period is given.
 */
package tv.vhx.api.models.product

import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.api.RestClient

class OTTProductTest {

    private fun product(json: String) = RestClient.gson.fromJson(json, OTTProduct::class.java)

    /**
     * A fixed instant before the dated product's release, so isPreorder gives the same answer on
     * every run.
     */
    private val now = Date(1_700_000_000_000)

    @Test
    fun aPreorderLastsUntilItsReleaseDateAndMayHaveNone() {
        val dated = product("""{"id": 205, "pre_order": {"enabled": true, "release_date": "2030-01-15T00:00:00Z"}}""")
        assertTrue(dated.isPreorder(now))
        // One millisecond after the release date, the pre-order has ended.
        assertFalse(dated.isPreorder(Date(dated.preOrder.releaseDate!!.time + 1)))
        // The formatted date follows the default locale's long date format.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(dated.preOrder.releaseDate), dated.getFormattedReleaseDate())

        val undated = product("""{"id": 206, "pre_order": {"enabled": true}}""")
        assertTrue(undated.isPreorder(now))
        assertNull(undated.getFormattedReleaseDate())

        assertFalse(product("""{"id": 201}""").isPreorder(now))
    }

    @Test
    fun aRentalLastsItsOwnPeriodOrTwoDays() {
        assertEquals(3, product("""{"id": 204, "rental_access_period_days": 3}""").getRentalAccessPeriodInDays())
        assertEquals(2, product("""{"id": 204}""").getRentalAccessPeriodInDays())
    }
}
