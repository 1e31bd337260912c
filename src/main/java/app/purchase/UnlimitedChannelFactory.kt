package app.purchase

import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.channels.Channel

/**
 * A factory that produces channels with an unlimited capacity.
 */
private val UnlimitedChannelFactory = { Channel<BillingResult>(Channel.UNLIMITED) }
