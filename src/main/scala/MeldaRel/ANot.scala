/*
 * Unary AssertExp node that wraps exactly one nested AssertExp as its only child.
 */
package MeldaRel

case class ANot(exp: AssertExp) extends AssertExp
