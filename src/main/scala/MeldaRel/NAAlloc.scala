/*
 * Allocation node for a heap location; construction throws IllegalArgumentException if the
 * location is flagged atomic or read-modify-write.
 */
package MeldaRel

case class NAAlloc(heapLoc: HeapLoc) extends Alloc{
  require(!heapLoc.isAtomic && !heapLoc.isRMW)

}
