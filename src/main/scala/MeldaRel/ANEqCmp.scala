/*
 * Two-operand assertion-expression node, compared structurally as a case class over left and
 * right.
 */
package MeldaRel

case class ANEqCmp(left: AssertExp, right: AssertExp) extends BinaryAssertExp
