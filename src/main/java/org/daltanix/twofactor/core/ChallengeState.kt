/*
 * Tracks one player's two-factor session: the attempts remaining, a deadline compared against a
 * clock value the caller supplies, and a verifying flag the caller sets.
 */
package org.daltanix.twofactor.core

/**
 * Состояние одной 2ФА-сессии.
 */
class ChallengeState(maxAttempts: Int, private val deadlineMillis: Long) {
    var attemptsLeft: Int = maxAttempts
        private set

    var verifying: Boolean = false

    fun wrong(): Boolean {
        // Reports whether any attempts remain after this one. With a maximum of 3, the third call
        // returns false.
        attemptsLeft -= 1
        return attemptsLeft > 0
    }

    fun expired(nowMillis: Long): Boolean = nowMillis >= deadlineMillis
}
