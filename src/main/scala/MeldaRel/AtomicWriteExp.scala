package MeldaRel

//// Options for Thread Expressions

// one that sync-with, one that doesn't
case class AtomicWriteExp(target : HeapLoc, value : Exp, synchronizes : Boolean) extends Exp
