package tv.vhx.home

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether a tab of the home tab bar shows its notification badge. Only the Lists tab, the
 * library, has one: it flags purchases the user has not seen yet.
 */
object NotificationBadgeManager {

    /**
     * Starts hidden; a new subscriber gets the latest value at once.
     */
    private val libraryBadge = BehaviorSubject.createDefault(false)

    /**
     * Null for tabs that never show a badge.
     */
    fun getBadgeObservable(tabBarItem: HomeTabBarFragment.HomeTabBarItem): Observable<Boolean>? = when (tabBarItem) {
        HomeTabBarFragment.HomeTabBarItem.LISTS -> libraryBadge
        else -> null
    }

    fun updateShowBadgeForLibrary(showBadge: Boolean) = libraryBadge.onNext(showBadge)
}
