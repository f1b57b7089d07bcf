/*
 * Binary AssertExp node whose two operands can be pulled out by pattern matching.
 */
package MeldaRel

case class ALtCmp(left: AssertExp, right: AssertExp) extends BinaryAssertExp
