package tv.vhx.interactors.parentalgate

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget

/**
 * The parental gate a brand for children puts before purchases and sign-ups: a question from
 * res/xml/parental_gate_questions.xml that a grown-up answers. A wrong answer locks the gate for
 * [LOCK_SECONDS], counting down in [getTimerLiveData]. The screen that opened the gate learns the
 * answer from [answerResultLiveData], tagged with the event name it gave.
 */
object ParentalGateInteractor {

    private const val LOCK_SECONDS = 30L

    /**
     * The gate's closing transaction and animation run before the action that waited for it.
     */
    private const val GATE_CLOSE_DELAY_MILLIS = 400L

    /**
     * [isCorrect] is true for the first reader only, so a screen that observes again later does
     * not act twice on the same answer.
     */
    data class AnswerResult(val eventName: String?, val data: Any? = null, val correctAnswer: Boolean = false) {
        /**
         * Each instance gets its own flag, so the copy made for a correct answer starts unread.
         */
        private val unread = AtomicBoolean(true)

        /**
         * getAndSet makes the read atomic: two observers reading at once cannot both get true.
         */
        val isCorrect: Boolean
            get() = correctAnswer && unread.getAndSet(false)
    }

    @JvmField
    val answerResultLiveData = MutableLiveData<AnswerResult>()

    private val timerLiveData = MutableLiveData(0)
    private var lockTimer: Disposable? = null

    fun getAnswerResultLiveData(): MutableLiveData<AnswerResult> = answerResultLiveData

    /**
     * Seconds left before the gate can be answered again; 0 when it can.
     */
    fun getTimerLiveData(): LiveData<Int> = timerLiveData

    fun isParentalGateEnabled(): Boolean = VHXApplication.res.getBoolean(R.bool.brand_parental_gate_enabled)

    /**
     * Opens the gate through [navigationController] for the action named [tag], with [data] handed
     * back in the answer; with the gate disabled, runs [action] at once.
     */
    fun createParentalGateOrDoAction(navigationController: NavigationController?, tag: String, data: Any? = null, action: () -> Unit) {
        if (!isParentalGateEnabled()) {
            action()
            return
        }
        // The pending answer, not yet correct, is stored before the gate opens so
        // [onCorrectAnswer] can copy its tag and data.
        answerResultLiveData.value = AnswerResult(tag, data)
        // With no controller the pending answer is stored but no gate opens.
        navigationController?.navigateTo(NavigationTarget.Gate.Parental)
    }

    fun onCorrectAnswer() {
        // A running countdown is stopped first, so two never post to the timer.
        lockTimer?.dispose()
        timerLiveData.postValue(0)
        // Nothing is posted when no gate was opened; postValue delivers on the main thread.
        answerResultLiveData.value?.let { answerResultLiveData.postValue(it.copy(correctAnswer = true)) }
    }

    fun onWrongAnswer() {
        lockTimer?.dispose()
        // Emits 30, 29, … 0, the first at once and then one per second: LOCK_SECONDS + 1 values,
        // ending at 0, unlocked.
        lockTimer = Observable.intervalRange(0, LOCK_SECONDS + 1, 0, 1, TimeUnit.SECONDS)
            .map { elapsed -> (LOCK_SECONDS - elapsed).toInt() }
            .subscribe(timerLiveData::postValue)
    }

    /**
     * Runs [action] on the main thread once the gate has left [fragmentManager]'s screen, so what
     * it opens is neither stacked under the gate nor closed with it.
     */
    fun executeActionAfterParentalGateIsClosed(fragmentManager: FragmentManager, action: () -> Unit) {
        AndroidSchedulers.mainThread().scheduleDirect({
            // Skipped when the screen has been destroyed during the delay.
            if (!fragmentManager.isDestroyed) action()
        }, GATE_CLOSE_DELAY_MILLIS, TimeUnit.MILLISECONDS)
    }
}
