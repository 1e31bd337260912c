/*
 * Shows a home-screen card for one active media session, with its title, subtitle, play state and
 * artwork, and turns taps on the card into commands to the session's transport controls. The
 * controller callback and the theme-rule observer update the cached state and ask the home screen
 * to refresh the card; the refresh calls bind, which copies that state into an ArtworkHolder.
 * Artwork comes from the session metadata bitmap first, then from the notification (fetched once
 * on a background dispatcher), and a themed default icon covers the rest. The init block registers
 * both callbacks, so release has to be called to unregister them.
 */
package app.purchase

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationInfo
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaHsi(context: LauncherContext, session: MediaSessionTracker.ActiveSession) :
  BaseItem(context, viewType = HomeAdapter.VIEW_TYPE_MEDIA, itemId = Ids.nextId()), HsiActionListener, Observer<ArtworkRule> {

  override fun getType(): HsiType = HsiType.MUSIC_PLAYER

  var gridSpan = 0

  /**
   * Read once at construction and not updated afterwards.
   */
  val hostIndex: Int = session.getIndex()

  private val mediaController = session.getController()
  /**
   * Replaced through setNotificationState; the artwork fetch and the drag, click and item-count
   * checks all read the current value.
   */
  private var notificationState = session.getNotification()
  private var currentDescription = mediaController.metadata?.description
  private var artwork = buildArtwork(currentDescription)
  /**
   * Result of the last notification artwork fetch; cleared when a new notification is not playing.
   */
  private var placeholderArtwork: Drawable? = null
  private var artworkJob: Job? = null

  private val transportControls = mediaController.transportControls
  /**
   * Both values are negative: with a minimum fling velocity of 50, flingDistance is -250 and
   * tapTranslation is -2.5.
   */
  private val flingDistance = -ViewConfiguration.get(context.context).scaledMinimumFlingVelocity * 5f
  private val tapTranslation = -ViewConfiguration.get(context.context).scaledMinimumFlingVelocity * 0.05f

  private val pressSpring = SpringAnimator(1f)
      .also { it.dampingRatio = 0.60f; it.stiffness = 400f }
  private val releaseSpring = SpringAnimator(0f)
      .also { it.dampingRatio = .75f; it.stiffness = 200f }

  private val controllerCallback = object : MediaController.Callback() {

    override fun onMetadataChanged(metadata: MediaMetadata?) {
      currentDescription = mediaController.metadata?.description
      artwork = buildArtwork(currentDescription)
      notifyPlayingChanged(false)
    }

    override fun onPlaybackStateChanged(state: PlaybackState?) {
      state?.let { handlePlaybackState(it, true) }
    }
  }

  /**
   * Starts as true, so the pause icon shows until a playback state says otherwise.
   */
  private var playing: Boolean? = true
  private var defaultArtwork: Drawable? = null
  private var artworkRequested = false

  /**
   * Initializers run in declaration order, so the fields above are already set when
   * handlePlaybackState runs here. It passes false so that construction does not ask the host for
   * a refresh.
   */
  init {
    mediaController.playbackState?.let { playbackState ->
      handlePlaybackState(playbackState, false)
    }

    mediaController.registerCallback(controllerCallback)
    context.dependencies.resources.addObserver(this)
    artworkRequested = notificationState.isPlaying()
  }

  private fun applyArtwork(holder: ArtworkHolder) {
    artwork?.let {
      holder.setArtwork(it)
      return
    }

    // Nothing to fetch: show the last fetched artwork or the default one.
    if (!artworkRequested) {
      holder.setArtwork(placeholderArtwork ?: loadDefaultArtwork())
      return
    }

    // Load the notification's artwork in the background and show it once it is there.
    holder.setArtworkJob(host().launch {
      val notification = notificationState
      val result = withContext(Dispatchers.Default) {
        notification.fetchArtwork()
      }

      // A cancelled job skips this block, so a stale result never replaces newer state.
      if (isActive) {
        placeholderArtwork = result
        artworkRequested = false
        artworkJob = null
        // Metadata artwork may have arrived while the fetch ran, and it still wins over the
        // fetched image.
        holder.replaceArtwork(artwork ?: placeholderArtwork ?: loadDefaultArtwork())
      }
    }.also { artworkJob = it })
  }

  /**
   * Returns null when there is no description or it has no icon bitmap.
   */
  private fun buildArtwork(description: MediaDescription?): BitmapDrawable? {
    description?.iconBitmap?.let {
      return BitmapDrawable(context.resources, it)
    }

    return null
  }

  /**
   * Built once and cached; onChanged clears the cache so the next call rebuilds it with the new
   * theme rule.
   */
  private fun loadDefaultArtwork(): Drawable {
    var artwork = defaultArtwork

    if (artwork == null) {
      val icon = context.getDrawable(R.drawable.ic_music_note_24dp)!!
      val r = ArtworkRule.fromTheme(context)

      artwork = ScaledDrawable(icon, r.left, r.right, 0.5f)
      defaultArtwork = artwork
    }

    return artwork
  }

  override fun bind(item: ListItem) {
    // Throws IllegalArgumentException for any other holder type.
    require(item is ArtworkHolder)
    val holder = item

    holder.title.text = currentDescription?.title
    holder.subtitle.text = currentDescription?.subtitle
    holder.artworkView.setImageDrawable(
        if (playing == true) holder.pauseIcon() else holder.playIcon())

    applyArtwork(holder)
  }

  private fun notifyPlayingChanged(force: Boolean) {
    // A forced change rebinds the whole card; otherwise only its content (a partial change).
    host().homeScreen.refreshMediaHsi(this, !force)
  }

  /**
   * Only an actual change of the value triggers a full rebind, so repeated PLAYING states cost
   * nothing.
   */
  private fun updatePlayingState(playing: Boolean, notifyObservers: Boolean) {
    if (this.playing == null || this.playing != playing) {
      this.playing = playing

      if (notifyObservers) {
        notifyPlayingChanged(true)
      }
    }
  }

  /**
   * For example, STATE_PLAYING gives true, STATE_PAUSED or STATE_STOPPED give false, and
   * STATE_BUFFERING is ignored.
   */
  private fun handlePlaybackState(state: PlaybackState, notifyObservers: Boolean) {
    // Buffering keeps the previous play state.
    if (state.state != PlaybackState.STATE_BUFFERING) {
      updatePlayingState(state.state == PlaybackState.STATE_PLAYING, notifyObservers)
    }
  }

  fun release() {
    mediaController.unregisterCallback(controllerCallback)
    context.dependencies.resources.removeObserver(this)
  }

  fun getMediaPackageName(): String =
    mediaController.packageName

  override fun onDrag(x: Int, y: Int) {
    if (!notificationState.handleDrag(context, false)) {
      super.onDrag(x, y)
    }
  }

  override fun onModeChanged(mode: Int) {
    super.onModeChanged(mode)
  }

  override fun onChanged(value: ArtworkRule) {
    defaultArtwork = null
    notifyPlayingChanged(false)
  }

  /**
   * The play button toggles by the cached playing flag, the skip buttons animate the whole card,
   * and any other view opens the media app.
   */
  override fun onClick(item: ListItem, view: View) {
    when (view.id) {
      R.id.action_play -> {
        if (playing == true) {
          transportControls.pause()
        } else {
          transportControls.play()
        }

        // Both axes get the same spring, start value and velocity, so the button scales evenly.
        ViewSpringAnimation(view, DynamicAnimation.SCALE_X).also {
          it.setSpring(pressSpring)
          it.setVelocity(tapTranslation)
          it.setValue(1f)
        }

        ViewSpringAnimation(view, DynamicAnimation.SCALE_Y).also {
          it.setSpring(pressSpring)
          it.setVelocity(tapTranslation)
          it.setValue(1f)
        }
      }
      
      R.id.action_skip_next -> skipTrack(true, item.view)
      R.id.action_skip_prev -> skipTrack(false, item.view)
      
      else -> {
        openMediaApp(view)
      }
    }
  }

  private fun skipTrack(next: Boolean, view: View) {
    // In a left-to-right layout, next=true gives true and skips to the next track. In a
    // right-to-left layout the xor swaps which button goes forward.
    val rtl = ViewUtils.instance.isRtl xor next
    if (rtl) {
      transportControls.skipToNext()
    } else {
      transportControls.skipToPrevious()
    }

    ViewSpringAnimation(view, DynamicAnimation.TRANSLATION_X).also {
      it.setSpring(releaseSpring)
      // flingDistance is negative, so a forward skip throws the card towards positive x and a
      // backward skip towards negative x before the spring settles it at 0.
      it.setVelocity(if (rtl) -flingDistance else flingDistance)
      it.setValue(0f)
    }
  }

  /**
   * Tries three ways to open the app in order: the notification's own content, then the session's
   * activity PendingIntent, then the package's launcher activity.
   */
  private fun openMediaApp(view: View) {
    if (notificationState.openContent(context, view)) {
      return
    }

    val ctx = context

    val didSend = LauncherUtil.trySendPendingIntent(ctx, mediaController.sessionActivity, null, view)
    if (!didSend) {
      val launchIntent = Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(mediaController.packageName)

      LauncherUtil.startActivityFromView(ctx, launchIntent, view)
    }
  }

  override fun getShownItemCount() =
    if (notificationState.hasArtwork()) 3 else 0

  override fun toString() = "AALuxRyTfOAmfV0HaoVaam6CzuU"

  /**
   * Cancels any running fetch and re-arms artworkRequested from the new notification; a refresh is
   * requested only if a fetch is needed or a stale placeholder is dropped.
   */
  fun setNotificationState(notification: NotificationInfo) {
    notificationState = notification

    // Artwork from the media session takes precedence.
    if (artwork != null) {
      return
    }

    artworkJob?.cancel()
    artworkRequested = notification.isPlaying()
    if (artworkRequested) {
      notifyPlayingChanged(false)
    } else if (placeholderArtwork != null) {
      placeholderArtwork = null
      notifyPlayingChanged(false)
    }
  }

  companion object
}
