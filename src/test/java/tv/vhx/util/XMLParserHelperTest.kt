/*
 * Checks that the parental-gate questions read from the app's XML resources come out as four
 * questions of four options each, the first with its text, its options in order and an answer
 * index pointing at "12".
 */
package tv.vhx.util

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMLParserHelperTest {

    @Test
    fun readsEveryQuestionWithItsAnswerAndFourOptions() {
        val questions = XMLParserHelper.getParentalGateQuestionsFromXML(RuntimeEnvironment.getApplication())

        assertEquals(4, questions.size)
        val first = questions.first()
        assertEquals("What is 7 + 5?", first.question)
        assertEquals(listOf("10", "11", "12", "13"), first.options)
        // correctAnswerIndex is nullable, and !! fails the test if no answer was read.
        assertEquals("12", first.options[first.correctAnswerIndex!!])
        questions.forEach { assertEquals(4, it.options.size) }
    }
}
