/*
 * Sign-up outcome: a nullable token, a verification flag and a message.
 */
package net.evtenia.vpn.data

data class SignUpResult(val token: String?, val verifyRequired: Boolean, val message: String)
