/*
 * Runs the TV parental gate step: a random four-option question on TvIasActionView buttons, where
 * a wrong answer swaps the question for a try-again screen until the shared countdown ends. The
 * timer LiveData from ParentalGateInteractor drives the views: positive values show the
 * wrong-answer layout with the try-again button disabled, and 0 enables and focuses it. Pressing
 * try again restores the question views and draws a new question. A correct answer flags the
 * interactor's answer result, notifies it and emits GateFragment.ALL_SET without removing the
 * fragment.
 */
package tv.vhx.routing

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.FragmentTvParentalGateBinding
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded
import tv.vhx.util.XMLParserHelper
import java.util.Collections
import java.util.Random

class TVParentalStepGate : StepFragment(), View.OnClickListener {
    private var _binding: FragmentTvParentalGateBinding? = null
    private val binding get() = _binding!!

    private var parentalGateQuestionsList: List<XMLParserHelper.ParentalGateQuestions>? = null
    private var currentQuestion: XMLParserHelper.ParentalGateQuestions? = null

    /**
     * Left empty: the layout comes from inflate and onCreateView instead.
     */
    override fun createContentView(container: ViewGroup) { }

    override fun inflate(inflater: LayoutInflater, layoutId: Int, container: ViewGroup?): View {
        // Any requested layoutId is replaced by the TV gate layout.
        return super.inflate(inflater, R.layout.fragment_tv_parental_gate, container)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTvParentalGateBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each value rewrites the status text; a positive value reapplies the wrong-answer layout,
        // which disables the button again on every tick, and 0 hides the status text and enables
        // the try-again button.
        ParentalGateInteractor.getTimerLiveData().observe(viewLifecycleOwner) { secondsLeft ->
            updateTextViewTime(secondsLeft)
            if(secondsLeft == 0) {
                // The isEnabled check means focus is requested only on the change from disabled to
                // enabled, not on repeated 0 values.
                if(!binding.tryAgainButton.isEnabled) {
                    binding.tryAgainButton.isEnabled = true
                    binding.tryAgainButton.requestFocus()
                }
                binding.tryAgainTextView.visibility = View.GONE
            } else  {
                setWrongAnswerLayout(true)
            }
        }

        binding.option01Button.setOnClickListener(this)
        binding.option02Button.setOnClickListener(this)
        binding.option03Button.setOnClickListener(this)
        binding.option04Button.setOnClickListener(this)
        binding.tryAgainButton.setOnClickListener(this)

        parentalGateQuestionsList = context?.let { XMLParserHelper.getParentalGateQuestionsFromXML(it) }

        // Branded black text maps to the light-theme primary color; any other branded value falls
        // back to white.
        val textColor = when (Branded.tvIasGateTextColor) {
            Color.BLACK -> VHXApplication.getColor(R.color.light_theme_primary_text_color)
            else -> VHXApplication.getColor(R.color.white)
        }

        binding.tvAskYourParents.setTextColor(textColor)
        binding.tvQuestion.setTextColor(textColor)
        binding.titleTextView.setTextColor(textColor)
        binding.wrongAnswerTextView.setTextColor(textColor)
        binding.tryAgainTextView.setTextColor(textColor)

        updateViews()
    }


    private fun updateViews() {
        parentalGateQuestionsList?.let {
            // As in the phone step, the bound comes from the list size, so the list must be
            // non-empty.
            val question = it[Random().nextInt(parentalGateQuestionsList?.size ?: 0)]

            question?.let {
                // Pick again when the same question came up twice in a row
                if (currentQuestion == it) {
                    updateViews()
                } else {
                    currentQuestion = it

                    // The answer string is saved, the options are shuffled in place on the shared
                    // question object, and its index is found again; e.g. [A,B,C,D] with index 0
                    // becoming [C,A,D,B] gives index 1.
                    val correctAnswer = it.options.get(it.correctAnswerIndex ?: 0)
                    Collections.shuffle(it.options)
                    it.correctAnswerIndex = it.options.indexOf(correctAnswer)

                    binding.tvQuestion.text = it.question
                    binding.option01Button.title = it.options[0]
                    binding.option02Button.title = it.options[1]
                    binding.option03Button.title = it.options[2]
                    binding.option04Button.title = it.options[3]
                }

            }

        }
    }

    private fun updateTextViewTime(seconds: Int) {
        // At zero the text becomes the try-again label, though the timer observer hides it right
        // after.
        binding.tryAgainTextView.text = if (seconds > 0) {
            activity?.getString(R.string.general_parental_gate_try_again_text, seconds)
        } else {
            activity?.getString(R.string.general_try_again_button)
        }
        binding.tryAgainTextView.visibility = View.VISIBLE
    }


    private fun checkAnswer(answer: String) {
        // Returns without effect when no question has been shown yet.
        val correctAnswerIndex = currentQuestion?.correctAnswerIndex ?: return
        val correctAnswer = currentQuestion?.options?.get(correctAnswerIndex)
        if (answer == correctAnswer) {
            // Posts a copy of the current answer result with correctAnswer set; postValue delivers
            // it later on the main thread.
            val value = ParentalGateInteractor.getAnswerResultLiveData().value
            ParentalGateInteractor.getAnswerResultLiveData().postValue(value?.copy(correctAnswer = true))
            ParentalGateInteractor.onCorrectAnswer()
            sendStepEvent(event = GateFragment.ALL_SET)
        } else {
            // Unlike the phone gate, no new question is drawn here; that happens only when the
            // try-again button is pressed.
            ParentalGateInteractor.onWrongAnswer()
        }
    }

    private fun setWrongAnswerLayout(show: Boolean) {
        binding.tvAskYourParents.visibility = if (show) View.GONE else View.VISIBLE
        binding.tvQuestion.visibility = if (show) View.GONE else View.VISIBLE
        binding.option01Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.option02Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.option03Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.option04Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.tryAgainButton.visibility = if (show) View.VISIBLE else View.GONE
        binding.wrongAnswerContainer.visibility = if (show) View.VISIBLE else View.GONE

        // Disabled whichever way the layout switches; after a wrong answer it stays disabled until
        // the timer observer sees 0.
        binding.tryAgainButton.isEnabled = false
    }

    /**
     * Only TvIasActionView clicks are handled; the try-again button is told apart by id, and any
     * other such view is treated as an answer and matched by its text.
     */
    override fun onClick(v: View?) {
        (v as? TvIasActionView)?.let { tvClicked ->
            if(tvClicked.id == R.id.try_again_button) {
                setWrongAnswerLayout(false)
                updateViews()
            } else {
                checkAnswer(tvClicked.text)
            }
        }
    }

}
