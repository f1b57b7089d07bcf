/*
 * Immutable statement node pairing a heap source and local target with an expected value
 * expression and a sync flag.
 */
package MeldaRel

case class WaitOnAtomicRead(source: HeapLoc, target:LocalVar, value: SimpleExp, sync: Boolean) extends Stm
