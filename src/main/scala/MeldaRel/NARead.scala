/*
 * Stm node pairing a HeapLoc source with the LocalVar target that receives it.
 */
package MeldaRel

case class NARead(source: HeapLoc, target: LocalVar) extends Stm
