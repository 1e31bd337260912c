package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dralalio.launcher.util.FeatureFlags

/**
 * A class containing the values returned by a ranking update for an active notification.
 */
class NotificationRanking(notification: StatusBarNotification,
                          ranking: NotificationListenerService.Ranking) {

    /** Whether this notification can receive an icon badge. */
    val badgeAllowed: Boolean =
            if (FeatureFlags.channelsApi) ranking.canShowBadge() else true

    /** Whether this notification has been suspended. */
    val suspended: Boolean =
            if (FeatureFlags.newRankingApi) ranking.isSuspended() else false

    /** Whether this notification matches the current interruption filter. */
    private val matchesFilter: Boolean = ranking.matchesInterruptionFilter()

    /** The id of the notification channel of this notification. */
    val channelId: String? =
            if (FeatureFlags.channelsApi) ranking.getChannel().getId() else null

    /** The parent notification channel for the notification channel of this notification. */
    val parentChannelId: String? =
            if (FeatureFlags.parentChannelApi) ranking.getChannel().getParentChannelId() else null

    /** The human readable name for the notification channel of this notification. */
    private val channelName: CharSequence? =
            if (FeatureFlags.channelsApi) ranking.getChannel().getName() else null

    /** Whether the importance of this notification was set explicitly by the user. */
    private val userSetImportance: Boolean =
            if (FeatureFlags.smartRankingApi) ranking.getChannel().hasUserSetImportance() else false

    /** The user's sentiment about this notification. */
    private val userSentiment: Int? =
            if (FeatureFlags.newRankingApi) ranking.getUserSentiment() else null

    /** The suggested replies for this notification. */
    val smartReplies: List<CharSequence> =
            if (!FeatureFlags.smartRankingApi) {
                listOf()
            } else {
                // The platform may return null here; it becomes an empty list so the property is
                // never null.
                ranking.getSmartReplies() ?: listOf()
            }

    /** The suggested actions for this notification. */
    val smartActions: List<Notification.Action> =
            if (!FeatureFlags.smartRankingApi) {
                listOf()
            } else {
                // A null result becomes an empty list, as with smart replies.
                ranking.getSmartActions() ?: listOf()
            }

    /** The relative importance of this notification. */
    val importance: Int =
            if (FeatureFlags.channelsApi) {
                ranking.getImportance()
            } else {
                // Without channels, importance is derived from the legacy priority, so callers
                // always see an importance value.
                priorityToImportance(notification.notification.priority)
            }

    companion object {

        /**
         * Maps a legacy priority to an importance. For example, PRIORITY_MAX and PRIORITY_HIGH
         * both give IMPORTANCE_HIGH, and any value not listed, such as PRIORITY_MIN, gives
         * IMPORTANCE_MIN.
         */
        fun priorityToImportance(priority: Int): Int = when (priority) {
            Notification.PRIORITY_HIGH,
            Notification.PRIORITY_MAX      ->
                NotificationManager.IMPORTANCE_HIGH
            Notification.PRIORITY_DEFAULT  ->
                NotificationManager.IMPORTANCE_DEFAULT
            Notification.PRIORITY_LOW      ->
                NotificationManager.IMPORTANCE_LOW
            else                           ->
                NotificationManager.IMPORTANCE_MIN
        }
    }

    /**
     * matchesFilter, channelName, userSetImportance and userSentiment are private but still take
     * part in equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationRanking) return false

        // Smart replies and actions are compared only by count, so two rankings whose suggestions
        // differ in content but not in number count as equal.
        return (smartActions.size == other.smartActions.size)
                && (smartReplies.size == other.smartReplies.size)
                && (badgeAllowed == other.badgeAllowed)
                && (suspended == other.suspended)
                && (matchesFilter == other.matchesFilter)
                && (channelId == other.channelId)
                && (parentChannelId == other.parentChannelId)
                && (channelName == other.channelName)
                && (userSetImportance == other.userSetImportance)
                && (userSentiment == other.userSentiment)
                && (importance == other.importance)
    }

    override fun hashCode(): Int {
        // Every field used by equals feeds this hash, each step multiplied by 31; null strings and
        // a null sentiment add 0.
        var result = badgeAllowed.hashCode()
        result = 31 * result + suspended.hashCode()
        result = 31 * result + matchesFilter.hashCode()
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (parentChannelId?.hashCode() ?: 0)
        result = 31 * result + (channelName?.hashCode() ?: 0)
        result = 31 * result + userSetImportance.hashCode()
        result = 31 * result + (userSentiment?.hashCode() ?: 0)
        // Only the list sizes are hashed, matching equals, so rankings that equals treats as the
        // same always get the same hash code.
        result = 31 * result + smartReplies.size
        result = 31 * result + smartActions.size
        result = 31 * result + importance
        return result
    }
}
