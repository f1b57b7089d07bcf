/*
 * Binary AssertExp node; case-class equality compares both operands structurally, left then right.
 */
package MeldaRel

case class AGtCmp(left: AssertExp, right: AssertExp) extends BinaryAssertExp
