// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package cpw.mods.fml.common.eventhandler

annotation class SubscribeEvent

open class Event {
    private var canceled = false

    fun isCanceled() = canceled

    fun setCanceled(cancel: Boolean) {
        canceled = cancel
    }
}

class EventBus {
    private val targets = ArrayList<Any>()

    /** Subscribes the target's public @SubscribeEvent methods; a target already held is ignored. */
    fun register(target: Any) {
        if (targets.none { it === target }) targets.add(target)
    }

    /** Calls each subscribed method whose parameter type accepts the event; true if it was cancelled. */
    fun post(event: Event): Boolean {
        for (target in targets.toList()) {
            for (method in target.javaClass.methods) {
                if (method.isAnnotationPresent(SubscribeEvent::class.java) && method.parameterTypes.single().isInstance(event)) {
                    method.invoke(target, event)
                }
            }
        }
        return event.isCanceled()
    }
}
