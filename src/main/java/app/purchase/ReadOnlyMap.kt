package app.purchase

class ReadOnlyMap(private val map: Map<String, SealedBase>) : SealedBase(), Map<String, SealedBase> by map
{
	// This compares the wrapped map directly, so it equals any Map with the same entries.
	override fun equals(other: Any?): Boolean = map == other

	override fun hashCode(): Int = map.hashCode()

	// Renders the entries as "key":value pairs inside braces
	override fun toString() = map.entries.joinToString(",", "{", "}") {
		"\"${it.key}\":${it.value}"
	}
}
