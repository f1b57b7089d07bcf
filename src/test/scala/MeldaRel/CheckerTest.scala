/*
 * JUnit tests that parse small programs built by TestPrograms.method and run them through the
 * Checker. They assert either an empty problem report or that the report contains expected
 * messages.
 */
package MeldaRel

import org.junit.Test
import org.junit.Assert._
import TestPrograms._

/** The checker's rules, on programs that the parser builds. */
class CheckerTest {

  /**
   * Asserts that the checker reported something before handing back the text, so a program that
   * passes unexpectedly fails here rather than in assertContains.
   */
  private def problems(text: String): String = {
    val checker = check(text)
    assertNotEquals("", checker.problemOutput)
    checker.problemOutput
  }

  @Test def heapLocationsAreUsedInTheModeTheyWereAllocatedIn(): Unit = {
    // One program that uses each allocation mode correctly, as a baseline that must produce no
    // problems.
    assertEquals("", check(method("var a; x := alloc(); y := alloc(True)_AR; z := alloc(True)_RMW; " +
      "a := [x]_NA; a := [y]_Acq; a := [z]_Rlx; a := CAS(z, 0, 1)_AcqRel", pre = "acc(x) && Init(y) && *x == 1")).problemOutput)
    assertContains(problems(method("x := alloc(); x := alloc(True)_AR")), "Tried to allocate Heap location of name x twice")
    assertContains(problems(method("var a; x := alloc(); a := [x]_Acq")), "Tried to use nonatomic location x as atomic")
    assertContains(problems(method("var a; y := alloc(True)_AR; a := [y]_NA")), "Tried to use atomic location y as nonatomic")
    assertContains(problems(method("var a; y := alloc(True)_AR; a := CAS(y, 0, 1)_AcqRel")), "Tried to use non-RMW location y as RMW")
    assertContains(problems(method("y := alloc(True)_AR", pre = "acc(y)")), "Tried to use atomic heap location y in acc predicate")
    assertContains(problems(method("x := alloc()", pre = "Init(x)")), "Tried to use nonatomic heap location x in Init predicate")
    assertContains(problems(method("var a; a := [w]_NA")), "Heap Location of name w was not allocated but used")
  }

  @Test def threadsAreForkedFromKnownMethodsAndJoinedOnTheirTokens(): Unit = {
    val m = method("skip", name = "m", args = "p")
    assertContains(problems(method("t := fork(nope, 1)") + m), "No method with name nope defined, but tried to fork it")
    assertContains(problems(method("t := fork(m)") + m), "not the correct amount of arguments supplied.\nExpected: 1\nSupplied: 0")
    assertContains(problems(method("var r; t := fork(m, 1); r := join(u)") + m), "No thread forked on token u")
    assertContains(problems(method("t := fork(m, 1); t := fork(m, 2)") + m), "Token with name t was already used")
  }

  @Test def assertionsKeepVAndModalitiesInTheirPlace(): Unit = {
    val alloc = "y := alloc(v == 1)_AR"
    assertContains(problems(method(alloc, pre = "v == 1")), "Special variable v can only be used inside allocation")
    // Each nested use of a modality or invariant, including an Init or modality inside Rel or Acq,
    // must be rejected.
    for (nested <- Seq("Up(Init(y))", "Down(Up(True))", "Rel(y, Init(y))", "Acq(y, Down(True))"))
      assertContains(problems(method(alloc, pre = nested)), "should not be nested inside each other")
    assertContains(problems(method("var v; var Result")), "Cannot declare Local Variable v", "Cannot declare Local Variable Result")
  }

  @Test def desugaringRecognisesBusyWaitsAndHoistsConditionals(): Unit = {
    val r = LocalVar("r")
    val busyWaits = method("var r; f := alloc(True)_AR; l := alloc(True)_RMW; " +
      "while ((r := [f]_Acq) == 0) invariant True {skip}; while ((r := CAS(l, 0, 1)_AcqRlx) != 0) invariant True {skip}")
    // Indices refer to the desugared body. In the first program, the two declarations and two
    // allocations come first, so the busy waits are at indices 3 and 4.
    val SeqStm(waits) = check(busyWaits).root.methods.head.body
    assertEquals(WaitOnAtomicRead(HeapLoc("f", true, false), r, IntLiteral(0), true), waits(3))
    assertEquals(WaitOnCAS(HeapLoc("l", true, true), IntLiteral(0), IntLiteral(1), r, true, false), waits(4))
    // The wait keeps the column of the while it replaces; the +1 turns the zero-based indexOf into
    // a one-based column.
    assertEquals(busyWaits.indexOf("while ((r := CAS") + 1, waits(4).pos.column)
    assertEquals("while (r := CAS(l,0,1)_AcqRlx!=0){skip}", waits(4).inputStatement)
    val SeqStm(hoisted) = check(method("var a; a := a == 1 ? 2 : 3")).root.methods.head.body
    val tmp = LocalVar("tmpFromDesugaring")
    assertEquals(Seq(LocDecl(LocalVar("a")), LocDecl(tmp), If(EqCmp(LocalVar("a"), IntLiteral(1)),
      SeqStm(Seq(LocAssign(tmp, IntLiteral(2)))), SeqStm(Seq(LocAssign(tmp, IntLiteral(3))))), LocAssign(LocalVar("a"), tmp)), hoisted)
    val SeqStm(loop) = check(method("var r; f := alloc(True)_AR; while ((r := [f]_Acq) == 0) invariant True {skip; skip}")).root.methods.head.body
    // A loop whose body is not a lone skip is not a busy wait: the read is hoisted before a
    // regular While.
    assertEquals(AtomicRead(HeapLoc("f", true, false), r, true), loop(2))
    assertTrue(loop(3).isInstanceOf[While])
  }
}
