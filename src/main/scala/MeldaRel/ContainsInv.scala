/*
 * Mixin for anything that carries an invariant, given as an assertion node.
 */
package MeldaRel

trait ContainsInv {
  def inv : Assert
}
