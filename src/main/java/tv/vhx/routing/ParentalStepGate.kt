/*
 * Presents a question picked at random from an XML-parsed list and lets the gate step finish only
 * when the tapped option's text matches the stored correct answer. onViewCreated connects the four
 * option views to onClick, subscribes to the shared countdown in ParentalGateInteractor and loads
 * the questions, then updateViews shuffles and shows one. Each tap goes through checkAnswer, which
 * either removes the fragment and signals the step or records a failure and shows a different
 * question. The countdown state lives in the interactor, and the wrong-answer views only mirror
 * it.
 */
package tv.vhx.routing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.databinding.FragmentParentalGateBinding
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.XMLParserHelper
import java.util.Collections
import java.util.Random

/**
 * Phone parental gate step: shows a random four-option question and, on a correct answer, removes
 * itself and reports [GateFragment.ALL_SET]; wrong answers start the interactor's countdown.
 */
class ParentalStepGate: StepFragment(), View.OnClickListener {
    private var _binding: FragmentParentalGateBinding? = null
    /**
     * Non-null accessor over _binding; it throws whenever _binding is null, so it is only usable
     * once onCreateView has run.
     */
    private val binding get() = _binding!!

    private var parentalGateQuestionsList: List<XMLParserHelper.ParentalGateQuestions>? = null
    private var currentQuestion: XMLParserHelper.ParentalGateQuestions? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.fragment_parental_gate, container)
    }

    override fun inflate(inflater: LayoutInflater, layoutId: Int, container: ViewGroup?): View {
        // Ignores the requested layoutId and always hands the gate layout to the base
        // implementation.
        return super.inflate(inflater, R.layout.fragment_parental_gate, container)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentParentalGateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed with viewLifecycleOwner so updates stop with the view; the warning block is
        // shown only above zero, but the try-again text is made visible on every value, including
        // 0.
        ParentalGateInteractor.getTimerLiveData().observe(viewLifecycleOwner) { secondsLeft ->
            binding.wrongAnswerContainer.isVisible = secondsLeft > 0
            updateTextViewTime(secondsLeft)
        }

        binding.option01Button.setOnClickListener(this)
        binding.option02Button.setOnClickListener(this)
        binding.option03Button.setOnClickListener(this)
        binding.option04Button.setOnClickListener(this)

        // Stays null when the fragment has no context, in which case updateViews shows nothing.
        parentalGateQuestionsList = context?.let { XMLParserHelper.getParentalGateQuestionsFromXML(it) }
        updateViews()
    }


    private fun updateViews() {
        parentalGateQuestionsList?.let {
            // The bound is the list size, so the list must be non-empty, because Random.nextInt
            // rejects a zero bound.
            val question = it[Random().nextInt(parentalGateQuestionsList?.size ?: 0)]

            question?.let {
                // Pick again when the same question came up twice in a row
                if (currentQuestion == it) {
                    updateViews()
                } else {
                    currentQuestion = it

                    // The correct answer is captured by value before shuffling and its new
                    // position found afterwards; e.g. options [A,B,C,D] with index 1 keep B, and a
                    // shuffle to [D,A,B,C] makes the index 2. The shuffle changes the shared
                    // question object in place, and the assignments below need at least four
                    // options.
                    val correctAnswer = it.options.get(it.correctAnswerIndex ?: 0)
                    Collections.shuffle(it.options)
                    it.correctAnswerIndex = it.options.indexOf(correctAnswer)

                    binding.tvQuestion.text = it.question
                    binding.option01Button.text = it.options[0]
                    binding.option02Button.text = it.options[1]
                    binding.option03Button.text = it.options[2]
                    binding.option04Button.text = it.options[3]
                }

            }

        }


    }

    private fun updateTextViewTime(seconds: Int) {
        binding.tryAgainTextView.visibility = View.VISIBLE
        binding.tryAgainTextView.text = activity?.getString(R.string.general_parental_gate_try_again_text, seconds)
    }

    private fun checkAnswer(answer: String) {
        // A missing correctAnswerIndex falls back to option 0.
        val correctAnswer = currentQuestion?.options?.get(currentQuestion?.correctAnswerIndex ?: 0)
        if (answer == correctAnswer) {
            // The removal is committed and the back stack popped before the interactor and the
            // step listener are notified.
            parentFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
            parentFragmentManager.popBackStack()
            ParentalGateInteractor.onCorrectAnswer()
            sendStepEvent(event = GateFragment.ALL_SET)
        } else {
            // Records the failure with the interactor and at once swaps in a question different
            // from the current one.
            ParentalGateInteractor.onWrongAnswer()
            updateViews()
        }
    }

    /**
     * Only AppCompatTextView clicks count, and the displayed text is what gets matched, so button
     * labels must equal the option strings exactly.
     */
    override fun onClick(v: View?) {
        (v as? AppCompatTextView)?.let { tvClicked ->
            checkAnswer(tvClicked.text.toString())
        }
    }

}
