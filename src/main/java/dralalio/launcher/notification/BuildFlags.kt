/*
 * Turns a piece of text into at most two notification actions using the platform text classifier.
 * getSuggestions cuts the text to the classifier's link-length limit and generates links, using
 * the given epoch-millisecond value as the reference time. It then walks the links from the latest
 * start offset backward, reclassifies each confident entity type it has not yet used, and wraps
 * that type's first action.
 */
package dralalio.launcher.notification

import android.content.Context
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLinks
import androidx.core.app.RemoteActionCompat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object BuildFlags
{
    // Orders links by descending start offset
    private class ScoreComparator<T> : Comparator<T>
    {
        override fun compare(o1: T, o2: T): Int
        {
            return compareValues(
                 (o2 as TextLinks.TextLink).start,
                 (o1 as TextLinks.TextLink).start
            )
        }
    }

    fun getSuggestions(text: CharSequence, timeout: Long, context: Context): List<NotificationAction>
    {
        // Empty text returns an empty list before the classifier service is fetched.
        if (text.isEmpty()) {
            return emptyList()
        }

        val searchEngine = context.getSystemService(TextClassificationManager::class.java).textClassifier
        // With a limit of 100, a 150-character text keeps its first 100 characters, and every link
        // offset below refers to this cut text.
        val aux = if (text.length > searchEngine.maxGenerateLinksTextLength) {
            text.subSequence(0, searchEngine.maxGenerateLinksTextLength)
        } else {
            text
        }

        val queryBuilder = TextLinks.Request.Builder(aux)
        queryBuilder.setReferenceTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeout), ZoneId.systemDefault()))
        // Any exception from link generation counts as no links, so the result is an empty list.
        val result = try {
            searchEngine.generateLinks(queryBuilder.build())
        } catch (exception: Exception) {
            null
        }

        if (result != null && result.links.isNotEmpty()) {
            val actions = ArrayList<NotificationAction>(2)
            val matched = ArrayList<String>(2)
            val comparator: Comparator<TextLinks.TextLink> = ScoreComparator()
            for (match in result.links.sortedWith(comparator)) {
                if (match.entityCount != 0) {
                    val stringText = match.getEntity(0)
                    // Only a link's first entity type is checked. It needs a score above 0.9 and
                    // must not already have produced an action, so each type adds at most one
                    // action.
                    stringText.takeIf { it != "" && match.getConfidenceScore(stringText) > .9 && !matched.contains(stringText) }?.let { nonBlank ->
                        val text = aux.subSequence(match.start, match.end)
                        // The span is classified alone, so its offsets run from 0 to its own
                        // length.
                        val builder = TextClassification.Request.Builder(text, 0, match.end - match.start)
                        builder.setReferenceTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeout), ZoneId.systemDefault()))
                        val bildText = searchEngine.classifyText(builder.build())
                        bildText.actions.firstOrNull()?.let { remoteAction ->
                            actions.add(NotificationAction.fromRemoteAction(RemoteActionCompat.createFromRemoteAction(remoteAction), context))
                            matched.add(nonBlank)
                            if (actions.size >= 2) {
                                return actions
                            }
                        }
                    }
                }
            }
            return actions
        }

        return emptyList()
    }
}
