/*
 * Expression node that reads a heap location into a local variable.
 */
package MeldaRel

/**
 * The value read lands in `target`, not on the heap.
 */
case class NAReadExp(source : HeapLoc, target : LocalVar) extends Exp
