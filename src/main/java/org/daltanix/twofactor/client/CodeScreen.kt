/*
 * Client screen that collects a numeric two-factor code cell by cell, sends it to the server once
 * every cell is filled, and shows how many attempts remain. The companion keeps the one live
 * screen in current. open creates the screen and shows it, rejected updates it after a failed
 * attempt, and close drops it. Until current is cleared, onGuiOpen puts the screen back over any
 * other screen. Disconnecting, or having no loaded world, also clears current, so leaving the
 * server ends the prompt.
 */
package org.daltanix.twofactor.client

import cpw.mods.fml.common.eventhandler.SubscribeEvent
import cpw.mods.fml.common.network.FMLNetworkEvent
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Gui
import net.minecraft.client.gui.GuiScreen
import net.minecraftforge.client.event.GuiOpenEvent
import org.daltanix.twofactor.core.CodeInput
import org.daltanix.twofactor.network.PacketDispatcher
import org.daltanix.twofactor.network.SubmitCodeMessage
import org.lwjgl.input.Keyboard

class CodeScreen private constructor() : GuiScreen() {
    private val input = CodeInput()
    private var attemptsLeft = 0
    private var wrong = false
    private var waiting = false

    override fun func_73868_f(): Boolean = false

    override fun func_73869_a(typedChar: Char, keyCode: Int) {
        // While a submission is pending, every key is ignored, so the code cannot be edited or
        // sent twice. Only rejected resets waiting.
        if (waiting) {
            return
        }
        if (keyCode == Keyboard.KEY_BACK) {
            input.backspace()
        } else if (input.type(typedChar) && input.complete) {
            waiting = true
            PacketDispatcher.sendToServer(SubmitCodeMessage(input.code))
        }
    }

    override fun func_73863_a(mouseX: Int, mouseY: Int, partialTicks: Float) {
        func_146276_q_()
        func_73732_a(field_146289_q, "Введите код двухфакторной аутентификации", field_146294_l / 2, field_146295_m / 2 - 40, 0xFFFFFF)
        func_73732_a(field_146289_q, "из приложения-аутентификатора", field_146294_l / 2, field_146295_m / 2 - 28, 0xAAAAAA)

        val top = field_146295_m / 2 - 8
        // Centres the row of cells. With 6 cells of width 20 and 5 gaps of 6, the row is 150 wide
        // and starts 75 pixels left of the middle.
        val left = field_146294_l / 2 - (Cell * input.length + Gap * (input.length - 1)) / 2
        for (i in 0 until input.length) {
            val x = left + i * (Cell + Gap)
            // The cell under the cursor gets the bright border as the next one to fill. When the
            // input is complete, cursor equals length and no cell is highlighted.
            val border = if (i == input.cursor && !waiting) 0xFFFFFFFF.toInt() else 0xFF777777.toInt()
            Gui.func_73734_a(x - 1, top - 1, x + Cell + 1, top + Cell + 1, border)
            Gui.func_73734_a(x, top, x + Cell, top + Cell, 0xFF1E1E22.toInt())
            val digit = input.digitAt(i)
            if (digit != null) {
                func_73732_a(field_146289_q, digit.toString(), x + Cell / 2, top + 6, 0xFFFFFF)
            }
        }

        // waiting is checked first, so the checking text replaces the error while a retry is
        // pending. Once a code has been rejected, wrong stays set, so the status line stays red.
        val status = when {
            waiting -> "Проверяем…"
            wrong -> "Неверный код. Осталось попыток: $attemptsLeft"
            else -> "Попыток: $attemptsLeft"
        }
        func_73732_a(field_146289_q, status, field_146294_l / 2, top + Cell + 12, if (wrong) 0xFF5555 else 0xAAAAAA)
        super.func_73863_a(mouseX, mouseY, partialTicks)
    }

    companion object {
        private const val Cell = 20
        private const val Gap = 6

        /**
         * Only one screen is tracked. Opening a new screen replaces this reference, and rejected
         * and onGuiOpen act on whatever is stored here.
         */
        private var current: CodeScreen? = null

        fun open(attemptsLeft: Int) {
            val screen = CodeScreen()
            screen.attemptsLeft = attemptsLeft
            // The screen is stored before it is displayed, so the GuiOpenEvent raised by the
            // display call finds it here and lets it through.
            current = screen
            Minecraft.func_71410_x().func_147108_a(screen)
        }

        /**
         * Сервер отклонил код: показываем ошибку, оставшиеся попытки
         * и очищаем ввод на открытом экране.
         */
        fun rejected(attemptsLeft: Int) {
            // Does nothing if the screen was already closed or forgotten.
            val screen = current ?: return
            screen.attemptsLeft = attemptsLeft
            screen.wrong = true
            screen.waiting = false
            // Clearing moves the cursor back to zero, so the next digits typed form a fresh code.
            screen.input.clear()
        }

        fun close() {
            // current is cleared before the empty screen is shown. Otherwise onGuiOpen would swap
            // this screen straight back in.
            current = null
            Minecraft.func_71410_x().func_147108_a(null)
        }

        /**
         * Пока код не принят, любой другой экран подменяется нашим.
         * Без загруженного мира экран забывается.
         */
        @SubscribeEvent
        fun onGuiOpen(event: GuiOpenEvent) {
            val screen = current ?: return
            // With no world loaded, for example on the main menu, the lock is dropped instead of
            // forcing the screen.
            if (Minecraft.func_71410_x().field_71441_e == null) {
                current = null
                return
            }
            // This is an identity check. Reopening this same screen is left alone, while any other
            // screen, including null for closing, is replaced.
            if (event.gui !== screen) {
                event.gui = screen
            }
        }

        @SubscribeEvent
        fun onDisconnect(event: FMLNetworkEvent.ClientDisconnectionFromServerEvent) {
            current = null
        }
    }
}
