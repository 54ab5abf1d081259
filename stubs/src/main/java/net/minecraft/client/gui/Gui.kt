// Stand-in of the host (Minecraft 1.7.10 client): only what the mod calls. Nothing is rendered; text
// drawn is kept with its position, so that the launcher can print a screen.
package net.minecraft.client.gui

class FontRenderer

open class Gui {
    fun func_73732_a(font: FontRenderer, text: String, x: Int, y: Int, color: Int) {
        drawn.add(Triple(y, x, text))
    }

    companion object {
        /** Centred text drawn since it was last cleared: y, x and the text. */
        val drawn = ArrayList<Triple<Int, Int, String>>()

        @JvmStatic
        fun func_73734_a(left: Int, top: Int, right: Int, bottom: Int, color: Int) {}
    }
}

open class GuiScreen : Gui() {
    @JvmField var field_146289_q = FontRenderer()
    @JvmField var field_146294_l = 0
    @JvmField var field_146295_m = 0

    open fun func_73868_f() = true
    open fun func_73869_a(typedChar: Char, keyCode: Int) {}
    open fun func_73863_a(mouseX: Int, mouseY: Int, partialTicks: Float) {}
    fun func_146276_q_() {}
}
