package MeldaRel

// Special statement to indicate acquiring a lock by RMW on a lock indicated by `loc`
case class RMWAcquire(loc: HeapLoc, inv: Assert) extends Assert with ContainsInv
