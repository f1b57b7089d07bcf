/*
 * Immutable statement node holding a heap target, old and new value expressions, a local result
 * variable, and separate read and write sync flags.
 */
package MeldaRel

case class WaitOnCAS(target:HeapLoc, oldval:SimpleExp, newval:SimpleExp, returntarget:LocalVar,
                     readsync:Boolean, writesync: Boolean) extends Stm
