package MeldaRel

/**
 * Expression node with a heap-location source, local-variable target and synchronizes flag.
 */
case class AtomicReadExp(source: HeapLoc, target: LocalVar, synchronizes: Boolean) extends Exp
