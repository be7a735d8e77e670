/*
 * Reads the bundled parental gate question resource into one record per dict element. A single
 * pull-parser pass counts closed tags inside each dict to decide whether a text node is the
 * question, the correct answer index or an option. On parse or read errors the trace is printed
 * and the questions gathered so far are returned.
 */
package tv.vhx.util

import android.content.Context
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import tv.vhx.R

object XMLParserHelper {

    private const val KEY_DICT = "dict"

    /**
     * Fields start empty and are filled during parsing, with options kept in document order.
     */
    data class ParentalGateQuestions(var question: String? = null, var correctAnswerIndex: Int? = null, var options: MutableList<String> = arrayListOf())

    fun getParentalGateQuestionsFromXML(context: Context): List<ParentalGateQuestions> {

        val parentalGateQuestionsList : MutableList<ParentalGateQuestions> = mutableListOf()

        // Number of tags closed inside the current dict; tells which field the next text belongs to
        var closedTagCount = 0
        var parentalGateQuestion: ParentalGateQuestions? = null

        try {
            val xmlPullParser = context.resources.getXml(R.xml.parental_gate_questions)

            var eventType = xmlPullParser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (xmlPullParser.name == KEY_DICT) {
                            parentalGateQuestion = ParentalGateQuestions()
                        }

                    }

                    XmlPullParser.TEXT -> {

                        when (closedTagCount) {
                            1 -> parentalGateQuestion?.question = xmlPullParser.text
                            // Text that is not an integer throws NumberFormatException, which the
                            // catches below do not handle.
                            3 -> parentalGateQuestion?.correctAnswerIndex = xmlPullParser.text.toInt()
                            // Text after five to eight closed tags becomes an option, so at most
                            // four options per dict are kept.
                            5, 6, 7 , 8-> parentalGateQuestion?.options?.add(xmlPullParser.text)
                        }

                    }

                    XmlPullParser.END_TAG -> {
                        closedTagCount++
                        if (xmlPullParser.name == KEY_DICT) {
                            parentalGateQuestion?.let { parentalGateQuestionsList.add(it) }
                            // Resets the count so the next dict starts from zero.
                            closedTagCount = 0
                        }
                    }
                }
                eventType = xmlPullParser.next()
            }
        } catch (xmlException: XmlPullParserException) {
            xmlException.printStackTrace()
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        }

        return parentalGateQuestionsList
    }

}
