package MeldaRel

/**
 * Sealed, so every direct statement kind must be declared in this file.
 */
sealed trait Stm extends Node
  sealed trait Alloc extends Stm {
    def heapLoc : HeapLoc
  }

  case class FenceRel(toProtect : Assert) extends Stm

  case class Fork(token : String, method : String, actualArgs : Seq[Exp]) extends Stm

  case class Join(token : String, resulttarget : LocalVar) extends Stm
