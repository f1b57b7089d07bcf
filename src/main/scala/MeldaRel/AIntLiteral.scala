/*
 * Case class wrapping one Int as an assertion literal node, an AssertLit.
 */
package MeldaRel

case class AIntLiteral(i: Int) extends AssertLit
