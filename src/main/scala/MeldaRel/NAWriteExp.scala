package MeldaRel

// NA counterparts

case class NAWriteExp(target : HeapLoc, value : Exp) extends Exp
