/*
 * Builds the community settings sub-screen: a nested PreferenceScreen holding four link rows and
 * one share row, each of which logs an analytics event when clicked. The nested builder is created
 * from the parent builder and filled in order, so rows appear in the order they are added. It is
 * then built and attached to the parent.
 */
package app.purchase

import dralalio.launcher.R
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.ShareUtil

class CommunityPreference(context: LauncherContext) : PrefItem(context, "KEY_SCREEN_COMMUNITY") {

    override fun createPreferences(builder: PreferenceScreen.Builder): PreferenceScreen {
        // The title and icon set on this builder belong to the nested screen itself, not to any of
        // its rows.
        val screenBuilder = PreferenceScreen.Builder(builder, key)
        screenBuilder.titleRes = R.string.pref_category_community
        screenBuilder.iconRes = R.drawable.ic_group_24dp
        // The library draws no dividers between rows.

        // Twitter
        val twitter = Preference("KEY_TWITTER")
        twitter.titleRes = R.string.pref_twitter
        twitter.summaryRes = R.string.pref_twitter_summary
        twitter.iconRes = R.drawable.ic_twitter_24dp
        // Opens the link before logging the click, and passes the resource id plus the clicked
        // row's itemView to openUrl.
        twitter.clickListener = Preference.OnClickListener { _, holder ->
            IntentLauncher.openUrl(context, R.string.twitter_link, holder.itemView)
           core.analytics.logEvent("pref_twitter")
            false
        }
        screenBuilder.addPreferenceItem(twitter)

        // Medium
        val medium = Preference("KEY_MEDIUM")
        medium.titleRes = R.string.pref_medium
        medium.summaryRes = R.string.pref_medium_summary
        medium.iconRes = R.drawable.ic_medium_24dp
        // Unlike the other link rows, resolves the link string here and calls openUrl without a
        // view, so the holder goes unused.
        medium.clickListener = Preference.OnClickListener { _, _ ->
            IntentLauncher.openUrl(context, context.getString(R.string.medium_link))
           core.analytics.logEvent("pref_medium")
            false
        }
        screenBuilder.addPreferenceItem(medium)

        // Telegram
        val telegram = Preference("KEY_TELEGRAM")
        telegram.titleRes = R.string.pref_telegram_group
        telegram.summaryRes = R.string.pref_telegram_group_summary
        telegram.iconRes = R.drawable.ic_telegram
        // Same pattern as the Twitter row: resource id plus the row's itemView, then the analytics
        // event.
        telegram.clickListener = Preference.OnClickListener { _, holder ->
            IntentLauncher.openUrl(
                context,
                R.string.telegram_discussion_group_link,
                holder.itemView
            )
           core.analytics.logEvent("pref_telegram")
            false
        }
        screenBuilder.addPreferenceItem(telegram)

        // Reddit
        val reddit = Preference("KEY_REDDIT")
        reddit.titleRes = R.string.pref_reddit
        reddit.summaryRes = R.string.pref_reddit_summary
        reddit.iconRes = R.drawable.ic_reddit_24dp
        reddit.clickListener = Preference.OnClickListener { _, holder ->
            IntentLauncher.openUrl(context, R.string.reddit_link, holder.itemView)
           core.analytics.logEvent("pref_reddit")
            false
        }
        screenBuilder.addPreferenceItem(reddit)

        // Share
        val share = Preference("KEY_SHARE_APP")
        // Sets the title as an already resolved string rather than a resource id, and gives the
        // row no summary, unlike the rows above.
        share.title = context.getString(R.string.pref_share)
        share.iconRes = R.drawable.ic_share_24dp
        // Starts the share flow through ShareUtil instead of opening a link, then logs
        // "pref_share".
        share.clickListener = Preference.OnClickListener { _, _ ->
            ShareUtil.shareApp(context)
           core.analytics.logEvent("pref_share")
            false
        }
        screenBuilder.addPreferenceItem(share)

        // The screen must be built before it is added to the parent builder; that same instance is
        // returned to the caller.
        val screen = screenBuilder.build()
        builder.addPreferenceItem(screen)
        return screen
    }
}
