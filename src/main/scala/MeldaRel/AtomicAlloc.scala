/*
 * Describes allocating an atomic heap location that carries an invariant.
 */
package MeldaRel

case class AtomicAlloc(heapLoc: HeapLoc, isRMW: Boolean, inv: Assert) extends Alloc with ContainsInv {
  // Construction throws IllegalArgumentException unless heapLoc is atomic and its isRMW matches.
  require(heapLoc.isAtomic && heapLoc.isRMW == isRMW)
}
