/*
 * Value holding one Int, compared structurally by that Int.
 */
package MeldaRel

case class IntLiteral(i:Int) extends Value
