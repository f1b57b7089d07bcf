/*
 * Immutable binary node of the assertion-expression tree, holding left and right AssertExp
 * operands.
 */
package MeldaRel

case class AEqCmp(left: AssertExp, right: AssertExp) extends BinaryAssertExp
