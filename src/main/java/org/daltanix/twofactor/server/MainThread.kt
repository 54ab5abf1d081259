/*
 * Hands work from HTTP threads back to the server thread: each START-phase tick drains the whole
 * queue, including tasks added while draining.
 */
package org.daltanix.twofactor.server

import cpw.mods.fml.common.eventhandler.SubscribeEvent
import cpw.mods.fml.common.gameevent.TickEvent
import java.util.concurrent.ConcurrentLinkedQueue
import org.daltanix.twofactor.DfTwoFactor

/** Runs closures captured off the game's main thread back on it. */
object MainThread {

    private val queue = ConcurrentLinkedQueue<Runnable>()

    fun run(task: () -> Unit) {
        queue.add(Runnable(task))
    }

    @SubscribeEvent
    fun onServerTick(event: TickEvent.ServerTickEvent) {
        if (event.phase != TickEvent.Phase.START) return
        while (true) {
            val task = queue.poll() ?: return
            try {
                task.run()
            } catch (e: VirtualMachineError) {
                // VM errors propagate; any other failure is logged and the loop moves on to the
                // next task.
                throw e
            } catch (e: Throwable) {
                DfTwoFactor.log.error("Main-thread task failed", e)
            }
        }
    }
}
