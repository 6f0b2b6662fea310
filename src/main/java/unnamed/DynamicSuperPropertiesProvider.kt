package unnamed

/** Supplies super properties evaluated each time an event is built. */
typealias DynamicSuperPropertiesProvider = () -> Map<String, Any?>
