/*
 * Immutable Stm node holding a heap target, old and new Exp values, a result local, and two sync
 * flags.
 */
package MeldaRel

case class CAS(target: HeapLoc, oldval: Exp, newval: Exp, returntarget: LocalVar, readsync: Boolean, writesync: Boolean) extends Stm
