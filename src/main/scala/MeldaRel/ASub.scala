/*
 * Case-class BinaryAssertExp node storing two AssertExp operand subtrees, left then right.
 */
package MeldaRel

case class ASub(left: AssertExp, right: AssertExp) extends BinaryAssertExp
