/*
 * Follows the system's active media sessions and pairs one session's controller with a media
 * notification, so a single playing session can be shown. start registers the notification
 * listener for session changes and reads the current sessions. onSessionsChanged and
 * updateCurrentNotification then keep controllers, currentNotification and activeSession in step,
 * and stop unregisters and clears them. Every change goes through setActiveSession, which either
 * calls the listener or, when none is set, keeps the state for setListener to hand over. Lookups
 * read notificationListener.smartActionCache and key packages with this process's user only.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.UserHandle
import dralalio.launcher.util.LauncherUtil
import app.purchase.PackageUserKey

class MediaSessionTracker(private val notificationListener: NotificationListener)
{
    /**
     * An index from sessionCounter tells sessions apart: a new pairing gets a new index, while an
     * update of the same notification keeps the old one.
     */
    class ActiveSession(private val controller: MediaController, private val index: Int, private val notification: NotificationInfo)
    {
        fun getIndex(): Int { return index }

        fun getController(): MediaController { return controller }

        fun getNotification(): NotificationInfo { return notification }
    }

    interface ActiveSessionListener
    {
        // Receives null when no controller has a media notification, or once tracking stops.
        fun onActiveSessionChanged(session: ActiveSession?)
    }

    /**
     * The listener service's own component, which getActiveSessions and the session listener
     * registration take to grant access to other apps' sessions.
     */
    private val componentName: ComponentName = ComponentName(notificationListener.packageName, notificationListener::class.java.name)

    /**
     * Null when the service is unavailable; start and stop then skip the system calls, though stop
     * still clears the state.
     */
    private val sessionManager: MediaSessionManager? = notificationListener.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?

    private var activeSession: ActiveSession? = null

    /**
     * Only grows, by one for each new pairing of a controller and a notification.
     */
    private var sessionCounter: Int = 0

    private var controllers: List<MediaController> = emptyList()

    private var listener: ActiveSessionListener? = null

    private var currentNotification: NotificationInfo? = null

    private val userHandle: UserHandle = android.os.Process.myUserHandle()

    /**
     * Set when a change happens with no listener; cleared once setListener delivers activeSession.
     */
    private var pendingDispatch: Boolean = false

    /**
     * Compares by package name and session token, position by position. The same controllers in a
     * different order count as a change.
     */
    private fun sessionsEqual(list1: List<MediaController>, list2: List<MediaController>): Boolean
    {
        if (list1.isEmpty() && list2.isEmpty()) {
            return true
        }
        if (list1.size != list2.size) {
            return false
        }

        list1.forEachIndexed { index, controller ->
            if (controller.packageName != list2[index].packageName ||
                controller.sessionToken != list2[index].sessionToken) {
                return false
            }
        }

        return true
    }

    /**
     * The first controller in list order whose package has a media notification in
     * smartActionCache wins, and so does that entry's first media notification. Each new session
     * gets a fresh index from sessionCounter.
     */
    private fun updateActiveSession()
    {
        if (controllers.isNotEmpty()) {
            val aux = controllers
            // For controllers [A, B] where only B's package has a media notification, B is paired
            // with it and sessionCounter goes up by one.
            for (controller in aux) {
                val entries = notificationListener.smartActionCache.getEntry(PackageUserKey(controller.packageName, userHandle))
                if (entries != null) {
                    entries.notifications.forEach { notification ->
                        if (notification.isMediaNotification()) {
                            currentNotification = notification
                            setActiveSession(ActiveSession(controller, ++sessionCounter, notification))
                            return
                        }
                    }
                }
            }
        }

        // When no pairing is found, the notification and the session are both cleared and the
        // listener gets null.
        currentNotification = null
        setActiveSession(null)
    }

    /**
     * With no listener set, only a flag is kept. Later changes overwrite activeSession, so
     * setListener delivers just the latest state.
     */
    private fun setActiveSession(session: ActiveSession?)
    {
        activeSession = session
        listener?.also {
            it.onActiveSessionChanged(session)
        } ?: run {
            pendingDispatch = true
        }
    }

    private fun registerSessionListener()
    {
        val util = LauncherUtil
        sessionManager?.also { sessionManager ->
            try {
                // The listener is registered before the current sessions are read, and the read
                // goes through onSessionsChanged. Any exception, such as getActiveSessions
                // refusing access, is printed and leaves the state unchanged.
                sessionManager.addOnActiveSessionsChangedListener(notificationListener, componentName, notificationListener.mainHandler)
                onSessionsChanged(sessionManager.getActiveSessions(componentName))
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    fun setListener(newListener: ActiveSessionListener?)
    {
        // A null listener just detaches; changes made while detached are held through
        // pendingDispatch.
        listener = newListener

        listener?.also {
            // Only the latest state is delivered, once, and only when something changed while no
            // listener was set.
            if (pendingDispatch) {
                it.onActiveSessionChanged(activeSession)
                pendingDispatch = false
            }
        }
    }

    fun start()
    {
        registerSessionListener()
    }

    /**
     * Takes a full controller list in the system's order, as registerSessionListener reads it.
     */
    fun onSessionsChanged(newControllers: List<MediaController>)
    {
        // Skipping an identical list avoids bumping sessionCounter and re-notifying the listener.
        if (sessionsEqual(controllers, newControllers)) {
            return
        }

        controllers = newControllers
        updateActiveSession()
    }

    /**
     * posted is true for a new or updated notification and false for a removal; only a media
     * notification from a package with a controller starts a new session.
     */
    fun updateCurrentNotification(notification: NotificationInfo, posted: Boolean)
    {
        var aux = currentNotification
        if (posted) {
            // Posted notifications are ignored while there are no media controllers.
            if (controllers.isEmpty()) {
                return
            }

            aux?.also {
                // An update from the same source reuses the current index, so the listener sees
                // the same session with new content.
                if (notification.isSameSource(it)) {
                    currentNotification = notification
                    activeSession?.also { setActiveSession(ActiveSession(it.getController(), sessionCounter, notification)) }
                    return
                }
            }

            // A new media notification whose package has no controller leaves the state unchanged,
            // as does any non-media notification.
            if (notification.isMediaNotification()) {
                aux = notification
                val controllers = controllers
                for (controller in controllers) {
                    // Matches by package name only, taking the first controller from that package.
                    if (aux.packageUserKey.packageName == controller.packageName) {
                        currentNotification = aux
                        setActiveSession(ActiveSession(controller, ++sessionCounter, aux))
                        return
                    }
                }
            }
        } else {
            // A removal matters only when it is the current notification. The code then falls back
            // to another media notification from any controller, or to no session.
            aux?.also {
                if (it.isSameEntry(notification)) {
                    currentNotification = null
                    if (controllers.isNotEmpty()) {
                        val aux = controllers
                        for (controller in aux) {
                            val entries = notificationListener.smartActionCache.getEntry(PackageUserKey(controller.packageName, userHandle))
                            if (entries != null) {
                                val notifications = entries.notifications
                                if (notifications != null) {
                                    val mediaNotification = notifications.firstOrNull { notification -> notification.isMediaNotification() }
                                    if (mediaNotification != null) {
                                        currentNotification = mediaNotification
                                        setActiveSession(ActiveSession(controller, ++sessionCounter, mediaNotification))
                                        return
                                    }
                                }
                            }
                        }
                    }
                    // When no other media notification is found, the session is cleared, and
                    // currentNotification is already null.
                    setActiveSession(null)
                }
            }
        }
    }

    /**
     * Stopping always notifies null, or marks it pending when no listener is set.
     */
    fun stop()
    {
        sessionManager?.also { sessionManager ->
            sessionManager.removeOnActiveSessionsChangedListener(notificationListener)
        }

        currentNotification = null
        setActiveSession(null)
        // Controllers are cleared last, so after a later start the system's sessions are compared
        // with an empty list and not skipped; posts are ignored until then.
        controllers = emptyList()
    }

    /**
     * The pairing last set, which may be newer than what a detached listener has seen.
     */
    fun getActiveSession(): ActiveSession? { return activeSession }
}
