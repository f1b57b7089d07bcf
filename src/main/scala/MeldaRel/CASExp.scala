package MeldaRel

// Compare-and-swap on a heap location; the result is stored in returntarget.
case class CASExp(target: HeapLoc, oldval: Exp, newval: Exp, returntarget: LocalVar, readsync: Boolean, writesync: Boolean) extends Exp
