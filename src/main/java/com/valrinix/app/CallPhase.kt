/*
 * Lists the call phases, from idle through outgoing or incoming to active.
 */
package com.valrinix.app

enum class CallPhase { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE }
