package MeldaRel

/**
 * Not sealed, so statement kinds may be declared in their own files.
 */
trait Stm extends Node
  trait Alloc extends Stm {
    def heapLoc : HeapLoc
  }

  case class FenceRel(toProtect : Assert) extends Stm

  case class Fork(token : String, method : String, actualArgs : Seq[Exp]) extends Stm

  case class Join(token : String, resulttarget : LocalVar) extends Stm
