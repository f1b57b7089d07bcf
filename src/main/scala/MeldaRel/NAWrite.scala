/*
 * Stm node pairing a HeapLoc target with the Exp value given for it.
 */
package MeldaRel

case class NAWrite(target: HeapLoc, value: Exp) extends Stm
