/*
 * Decides whether the media suggestion rows show on the home page and keeps that answer current.
 * The feed side is computed in refreshSuggestions on pro-status, state and refresh callbacks,
 * which also registers or unregisters the audio receiver. The audio side comes from a device scan
 * and from broadcasts that go through setHeadsetPlugged and setBluetoothConnected. Both sides meet
 * in updateActiveState, the only writer of active, which pushes the feed items to the parent page
 * each time active flips.
 */
package app.purchase

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException

class MediaSuggestionCard(fk: LauncherContext, x: HomeScreen) : CardPresenter(fk, x),
        BillingManager.PurchaseListener, ModelObserver, HomeCommandDispatcher.HomeListener {
    private val launcher get() = getContext()
    // The home page that lists this card's rows.
    private val parent get() = getCore()
    /**
     * True only while hasSuggestions holds and at least one of Bluetooth, headset or
     * mediaAvailable is true; createItem and getApps return nothing while it is false.
     */
    private var active = false
    private var hasSuggestions = false
    // Whether the audio receiver is registered
    private var receiverRegistered = false

    private var bluetoothConnected = false
    private var headsetPlugged = false

    // The media feed (index 1): the media app picked for suggestions.
    private val suggestions = fk.dataRepository.pinnedSection
    private val audioManager = if (FeatureFlags.audioEnabled) {
        fk.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    } else null
    /**
     * Read once at construction and never changed here, so when true the card turns active as soon
     * as hasSuggestions does.
     */
    private var mediaAvailable = MediaSupport.preview.isActive

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra defaults to STATE_ON and is ignored; only STATE_OFF clears
                    // the Bluetooth flag, and turning on sets nothing until an A2DP connection
                    // arrives.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) ==
                        BluetoothAdapter.STATE_OFF) {
                        // Bluetooth is turned off; update state.
                        setBluetoothConnected(false)
                    }
                }
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // Any state other than STATE_CONNECTED, including a missing extra, counts as
                    // disconnected.
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    setBluetoothConnected(state == BluetoothProfile.STATE_CONNECTED)
                }
                Intent.ACTION_HEADSET_PLUG -> {
                    // Only 0 (unplugged) and 1 (plugged) change state; -1 from a missing extra or
                    // any other value is logged and the flag is left as it was.
                    val state = intent.getIntExtra("state", -1)
                    when (state) {
                        0, 1 -> {
                            setHeadsetPlugged(state == 1)
                        }
                        else -> {
                            LauncherUtils.logException(SwitchCaseException(state))
                        }
                    }
                }
                else -> LauncherUtils.logException(SwitchCaseException(intent.action)) // should never happen
            }
        }
    }

    /**
     * Subscribes at construction so the callbacks below can reach refreshSuggestions before or
     * after attach().
     */
    init {
        fk.storage.addListener(this)
        fk.platform.resultHolder.addListener(this)
    }

    private fun unregisterAudioReceiver() {
        // Android throws when unregistering a receiver that is not registered, so the flag guards
        // repeat calls such as from onTouchBlockedChanged.
        if (!receiverRegistered) return
        launcher.context.unregisterReceiver(receiver)
        receiverRegistered = false
    }

    // Reads the current output devices to initialise the wired and bluetooth state
    @SuppressLint("NewApi")
    private fun updateAudioDevices() {
        // If the flag is off or audioManager is null, both stay false and both routes are reported
        // absent.
        var wired = false
        var bluetooth = false
        val community = FeatureFlags.audioEnabled
        if (community) {
            audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    ?.forEach {
                        when (it.type) {
                            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> bluetooth = true
                            AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> wired = true
                        }
                    }
        }
        setHeadsetPlugged(wired)
        setBluetoothConnected(bluetooth)

        // The setters call updateActiveState only on a change, so this call covers the case where
        // neither flag moved but mediaAvailable alone should make the card active.
        if (mediaAvailable)
            updateActiveState()
    }

    private fun registerAudioReceiver() {
        // onScrolled calls this on every scroll; after the first registration it returns at once,
        // and after an unregister the next scroll rescans devices and registers again.
        if (receiverRegistered || !hasSuggestions) return
        // Scanning first gives the card the present routes instead of waiting for the next
        // broadcast.
        updateAudioDevices()
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(Intent.ACTION_HEADSET_PLUG)
        }
        launcher.context.registerReceiver(receiver, filter)
        receiverRegistered = true
    }

    private fun setBluetoothConnected(connected: Boolean) {
        if (connected != bluetoothConnected) {
            bluetoothConnected = connected
            updateActiveState()
        }
    }

    private fun setHeadsetPlugged(plugged: Boolean) {
        if (plugged != headsetPlugged) {
            headsetPlugged = plugged
            updateActiveState()
        }
    }

    private fun updateActiveState() {
        // Example: with suggestions, no headset, no Bluetooth and mediaAvailable false this is
        // false; plugging a headset makes it true.
        val active = hasSuggestions && (bluetoothConnected || headsetPlugged || mediaAvailable)
        // Returning on no change limits the tutorial request and parent refresh to one per
        // transition.
        if (this.active == active) return
        this.active = active

        if (active) {
            // The tutorial is requested on each turn to active until the close action of the
            // tutorial card stores false under this key.
            if (launcher.prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)) {
                launcher.channelManager.sendTutorial(ChannelKind.MEDIA_EXPLANATION, this)
            }
        }

        // Tell the parent to refresh; we either just became active or inactive,
        // so we're showing (or no longer showing) suggestions.
        parent.updateHsiListFrom(suggestions.items)
    }

    private fun refreshSuggestions() {
        val prefs = launcher.prefs
        // A one-time automatic pick for pro users; the key is stored even when no app is found, so
        // the pick is never retried.
        if (!prefs.getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", false) && launcher.storage.proStatus.isPro) {
            // Media apps among all apps
            val media = launcher.lifecycleHelper.allItems().filter { (((it as? AppItem)?.getFlags() ?: 0L) and 0x10L) == 0x10L }
            // Picks the app with highest rank
            val app = media.maxByOrNull { it.rank }
            // Tells app that it won't change media app after first time.
            launcher.prefs.edit {
                putBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", true)
            }
            if (app != null) suggestions.insert(app)
        }
        // In its own initializer this name still refers to the feed property, not the new local.
        val suggestions = suggestions.items.isNotEmpty() && launcher.storage.proStatus.isPro
        // When the value is unchanged, receiver registration and active state are left alone.
        if (hasSuggestions == suggestions) return
        hasSuggestions = suggestions
        if (this.hasSuggestions) {
            registerAudioReceiver()
        } else {
            unregisterAudioReceiver()
        }
        // Runs after registering or unregistering, so gaining or losing suggestions is reflected
        // in active right away.
        updateActiveState()
    }

    override fun onTouchBlockedChanged() {
        unregisterAudioReceiver()
    }

    /**
     * Only MEDIA_EXPLANATION is handled; any other kind throws.
     */
    override fun shouldShowTutorial(kind: ChannelKind): Boolean {
        return when (kind) {
            ChannelKind.MEDIA_EXPLANATION -> launcher.prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
            else -> throw SwitchCaseException(kind)
        }
    }

    override fun createItem(item: Item): SectionedItem? {
        if (!active) return null
        // The position in the feed becomes the row's index; an item not in the feed gives no row.
        val index = suggestions.items.indexOf(item)
        return if (index >= 0) MusicSuggestionItem(launcher, HsiType.MUSIC, index, R.drawable.ic_music_note_on_wallpaper_24dp, item) else null
    }

    override fun getApps(): List<Item> {
        return if (!active) emptyList() else suggestions.items
    }

    override fun createTutorialCard(source: Fingerprint.Data): Fingerprint {
        return when (source.model().kind()) {
            ChannelKind.MEDIA_EXPLANATION -> {
                Fingerprint(
                        source,
                        R.string.tutorial_music,
                        iconRes = R.drawable.ic_music_note_24dp,
                        onClose = { _, _ ->
                            launcher.prefs.edit {
                                putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false)
                            }
                        }
                )
            }
            else -> throw SwitchCaseException(source.model().kind())
        }
    }

    override fun onProStatusChanged(status: BillingManager.PurchaseFlags) {
        refreshSuggestions()
    }

    override fun onStateChanged(state: Int) {
        // Only state 1 triggers a refresh; every other value is ignored.
        when (state) {
            1 -> {
                refreshSuggestions()
            }
        }
    }

    fun onRefreshRequested() {
        refreshSuggestions()
    }

    /** The home page attaches the card once its list exists: the card reads its state a first time. */
    fun attach() {
        refreshSuggestions()
    }

    override fun onScrolled(scrollPosition: Long) {
        registerAudioReceiver()
    }
}

/** The home page's name for this card: its rows follow the audio outputs (headset, Bluetooth). */
typealias AudioStateProvider = MediaSuggestionCard

// The feed's items, as this card reads them.
private val FeedData.items: List<Item> get() = getItems()
