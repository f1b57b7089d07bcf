/*
 * Immutable BinaryAssertExp case class whose equality and pattern matching follow its two
 * operands.
 */
package MeldaRel

case class ALeCmp(left: AssertExp, right: AssertExp) extends BinaryAssertExp
