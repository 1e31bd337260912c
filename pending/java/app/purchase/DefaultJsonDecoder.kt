package app.purchase

import kotlinx.serialization.json.internal.mngXvRAVce3ARwCHWUNb
import kotlinx.serialization.json.internal.tLzNqR9MoT4KOPpV5F

internal class DefaultJsonDecoder(json: tLzNqR9MoT4KOPpV5F) : AbstractJsonDecoder(json, null) {

	init {
		initDiscriminator()
	}

	private fun initDiscriminator() {
		// nothing to register while the shared default object is in use
		if (currentObject() == JsonElementTag) return
		// Settings are built from the current content and discriminator of value.
		val settings = mngXvRAVce3ARwCHWUNb(value.content, value.discriminator)
		currentObject().put(settings)
	}

}
