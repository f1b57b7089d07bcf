/*
 * Assertion node pairing a heap location with an invariant and integer literals.
 */
package MeldaRel

case class AcqWithEmp(loc: HeapLoc, inv: Assert, vals: Seq[AIntLiteral]) extends Assert with ContainsInv
