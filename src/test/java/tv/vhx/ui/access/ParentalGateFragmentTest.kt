/*
 * Checks the parental gate. A wrong option changes the question and shows the try-again text while
 * the gate stays open. The right option closes the gate and records a correct answer in
 * ParentalGateInteractor's live data. The right answer is found by matching the shown question
 * against the questions XMLParserHelper parses.
 */
package tv.vhx.ui.access

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.idleAfterTap
import tv.vhx.util.XMLParserHelper

@RunWith(RobolectricTestRunner::class)
class ParentalGateFragmentTest {

    /**
     * The four answer buttons that option() chooses among.
     */
    private val options = listOf(R.id.option_01_button, R.id.option_02_button, R.id.option_03_button, R.id.option_04_button)

    @Test
    fun aRightAnswerPassesTheGateAndAWrongOneAsksAnother() {
        // As ParentalGateInteractor.createParentalGateOrDoAction opens it for an action
        ParentalGateInteractor.answerResultLiveData.value = ParentalGateInteractor.AnswerResult("buy")
        val activity = openGate(ParentalGateFragment())
        val screen = activity.window.decorView
        // The question text is filled in after the view appears; waiting for non-empty text avoids
        // matching a blank question.
        awaitUntil { screen.findViewById<TextView>(R.id.tv_question)?.text?.isNotEmpty() == true }
        val questions = XMLParserHelper.getParentalGateQuestionsFromXML(activity)
        fun question() = screen.findViewById<TextView>(R.id.tv_question).text.toString()
        // first throws if the shown question is not among the parsed ones, and !! fails if that
        // question has no correct index.
        fun answerOf(question: String) = questions.first { it.question == question }.let { it.options[it.correctAnswerIndex!!] }
        // right=false gives the first button whose text differs from the answer, right=true the
        // one that matches it. Each call re-reads the current question, so it stays correct after
        // the question changes.
        fun option(right: Boolean) = options.map { screen.findViewById<TextView>(it) }.first { (it.text == answerOf(question())) == right }

        val asked = question()
        option(right = false).performClick()
        idleAfterTap()
        // The lock's countdown comes from a timer thread
        awaitUntil { screen.findViewById<TextView>(R.id.try_again_text_view).isShown }
        // A wrong answer must bring a different question.
        assertNotEquals(asked, question())
        assertTrue(activity.supportFragmentManager.fragments.any { it is ParentalGateFragment })

        option(right = true).performClick()
        awaitUntil { activity.supportFragmentManager.fragments.none { it is ParentalGateFragment } }
        // Compared with true because correctAnswer is read through a nullable chain.
        assertEquals(true, ParentalGateInteractor.answerResultLiveData.value?.correctAnswer)
    }
}
