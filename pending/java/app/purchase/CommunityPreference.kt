package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.ShareUtil

class CommunityPreference(context: LauncherContext) : PrefItem(context, "KEY_SCREEN_COMMUNITY") {

    /**
     * Builds this child screen under its own key from the parent builder.
     */
    override fun buildScreen(builder: PreferenceScreen.Builder): PreferenceScreen {
        val screenBuilder = PreferenceScreen.Builder(builder, key)
        screenBuilder.setTitle(R.string.pref_category_community)
        screenBuilder.setIcon(R.drawable.ic_group_24dp)
        screenBuilder.setDivider(false)

        // Twitter
        val twitter = PreferenceEntry("KEY_TWITTER")
        twitter.setTitle(R.string.pref_twitter)
        twitter.setSummary(R.string.pref_twitter_summary)
        twitter.setIcon(R.drawable.ic_twitter_24dp)
        twitter.setClickListener { _, holder ->
            IntentLauncher.openUrl(context, R.string.twitter_link, holder.itemView)
            core.analytics.logEvent("pref_twitter")
            // Every listener opens its target, then logs its own analytics event, and returns
            // false.
            false
        }
        screenBuilder.addPreference(twitter)

        // Medium
        val medium = PreferenceEntry("KEY_MEDIUM")
        medium.setTitle(R.string.pref_medium)
        medium.setSummary(R.string.pref_medium_summary)
        medium.setIcon(R.drawable.ic_medium_24dp)
        medium.setClickListener { _, _ ->
            IntentLauncher.openUrl(context, context.getString(R.string.medium_link))
            core.analytics.logEvent("pref_medium")
            false
        }
        screenBuilder.addPreference(medium)

        // Telegram
        val telegram = PreferenceEntry("KEY_TELEGRAM")
        telegram.setTitle(R.string.pref_telegram_group)
        telegram.setSummary(R.string.pref_telegram_group_summary)
        telegram.setIcon(R.drawable.ic_telegram)
        telegram.setClickListener { _, holder ->
            IntentLauncher.openUrl(
                context,
                R.string.telegram_discussion_group_link,
                holder.itemView
            )
            core.analytics.logEvent("pref_telegram")
            false
        }
        screenBuilder.addPreference(telegram)

        // Reddit
        val reddit = PreferenceEntry("KEY_REDDIT")
        reddit.setTitle(R.string.pref_reddit)
        reddit.setSummary(R.string.pref_reddit_summary)
        reddit.setIcon(R.drawable.ic_reddit_24dp)
        reddit.setClickListener { _, holder ->
            IntentLauncher.openUrl(context, R.string.reddit_link, holder.itemView)
            core.analytics.logEvent("pref_reddit")
            false
        }
        screenBuilder.addPreference(reddit)

        // Share
        val share = PreferenceEntry("KEY_SHARE_APP")
        // The share entry gets only a title and icon, no summary, and shares the app instead of
        // opening a link.
        share.setTitle(context.getString(R.string.pref_share))
        share.setIcon(R.drawable.ic_share_24dp)
        share.setClickListener { _, _ ->
            ShareUtil.shareApp(context)
            core.analytics.logEvent("pref_share")
            false
        }
        screenBuilder.addPreference(share)

        // The same built instance is added to the parent builder and returned, so callers get
        // exactly what was registered.
        val screen = screenBuilder.build()
        builder.addScreen(screen)
        return screen
    }
}
