package org.daltanix.twofactor.core

/**
 * Ввод кода по ячейкам (по умолчанию шесть). Цифры встают по порядку,
 * Backspace убирает последнюю.
 */
class CodeInput(val length: Int = 6) {
    private val digits = CharArray(length)

    var cursor = 0
        private set

    val complete: Boolean
        get() = cursor == length

    val code: String
        get() = String(digits, 0, cursor)

    /** Цифра в ячейке или null, если ячейка ещё пустая. */
    fun digitAt(index: Int): Char? = if (index < cursor) digits[index] else null

    fun type(c: Char): Boolean {
        // Non-digits and input into a full code are rejected with false.
        if (c !in '0'..'9' || complete) {
            return false
        }
        digits[cursor] = c
        cursor += 1
        return true
    }

    fun backspace() {
        if (cursor > 0) {
            cursor -= 1
        }
    }

    fun clear() {
        // Old characters stay in the array, but digitAt and code never read past cursor.
        cursor = 0
    }
}
