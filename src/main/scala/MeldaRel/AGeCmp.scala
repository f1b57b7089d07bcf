/*
 * Immutable assertion-expression node holding a left and a right AssertExp operand.
 */
package MeldaRel

case class AGeCmp(left: AssertExp, right: AssertExp) extends BinaryAssertExp
