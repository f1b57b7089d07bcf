/*
 * Tests the MeldaRel translator end to end. Source text built with the TestPrograms helpers goes
 * through the command-line entry (run), through translation to Viper text (viper), or through
 * translation to a result with problem output (translate). Each test then checks that fixed
 * fragments of the Viper code or of the messages appear. Most tests share the allocs prefix, so
 * they can refer to loc_x, loc_y and loc_z. The expected strings fix exact spacing, parentheses
 * and generated names such as h, h0, h2 and w0, so any change in naming or printing order breaks
 * them.
 */
package MeldaRel

import org.junit.Test
import org.junit.Assert._
import TestPrograms._

class TranslatorTest {

  /**
   * Covers each allocation form once: plain alloc() for x, _AR with an invariant for y and _RMW
   * with a conditional invariant for z. In the expected output y gets rel, taken and init fields
   * and z gets rel, rmw and init. The trailing space lets callers append statements directly.
   */
  private val allocs = "x := alloc(); y := alloc(v == 1 => acc(x))_AR; z := alloc(v == 0 ? acc(x) : True)_RMW; "

  @Test def prettyprintWritesTheViperProgram(): Unit = {
    val out = java.io.File.createTempFile("meldarel", ".vpr")
    out.deleteOnExit()
    // The post acc(x) must become ensures acc(loc_x().val), and x's alloc() must become inhale
    // acc(loc_x().val), with a loc_x function declared for the allocated name.
    run("-prettyprint", out.getAbsolutePath, file(method("var a; x := alloc(); [x]_NA := 1; a := [x]_NA", post = "acc(x)")))
    assertContains(scala.io.Source.fromFile(out).mkString, "field val: Int\nfield init: Bool\nfield rel: Bool\nfield rmw: Bool\n" +
      "field taken: Set[Int]\n\nfunction up(r: Ref): Ref\n\nfunction down(r: Ref): Ref\n\nfunction loc_x(): Ref\n\n" +
      "method main() returns (Result: Int)\n  requires true\n  ensures acc(loc_x().val)\n{\n  var a: Int\n" +
      "  inhale acc(loc_x().val)\n  loc_x().val := 1\n  a := loc_x().val\n}\n")
    // Without an output path the run must report the missing path. The input file must still hold
    // exactly the method text afterwards, which shows it was not taken as the output and
    // overwritten.
    val input = file(method("var a; a := 1"))
    assertContains(run("-prettyprint", input), "You need to specify an output path.")
    assertEquals(method("var a; a := 1"), scala.io.Source.fromFile(input).mkString)
  }

  @Test def verifyReportsSuccessOrEachUndeclaredName(): Unit = {
    // trim drops any trailing line break from the printed result.
    assertEquals("Success", run("-verify", file(method("var a; a := 1 + 2"))).trim)
    // Because b is never declared, exactly one consistency error is expected, together with an
    // echo of the input statement that produced it.
    assertContains(run("-verify", file(method("var a; a := 1;\n b := a"))), "Verification failed with 1 errors",
      "[consistency.error]undeclared local variable b", "The input statement was b := a")
    // x appears in the precondition without being allocated, so the problem is reported before any
    // verification.
    assertContains(run("-verify", file(method("var a; a := 1", pre = "acc(x)"))), "A problem was found during checking")
  }

  @Test def allocationAndNonAtomicAccess(): Unit = {
    // y's taken set starts empty and both init fields start false; the non-atomic read and write
    // go straight to loc_x().val.
    assertContains(viper(method("var t; " + allocs + "t := [x]_NA; [x]_NA := t + 1")),
      "inhale acc(loc_x().val)\n",
      "inhale ((acc(loc_y().rel, wildcard) && acc(loc_y().taken)) && (loc_y().taken == Set[Int]())) && (acc(loc_y().init) && !loc_y().init)",
      "inhale (acc(loc_z().rel, wildcard) && acc(loc_z().rmw, wildcard)) && (acc(loc_z().init) && !loc_z().init)",
      "t := loc_x().val\n  loc_x().val := t + 1\n")
  }

  @Test def releaseAndRelaxedWritesExhaleTheInvariant(): Unit = {
    // An atomic write sets init only when the method holds full permission to it; this block
    // follows both writes.
    val init = "if (perm(loc_y().init) == write) {\n    loc_y().init := true\n  }"
    // The written value replaces v in y's invariant, for example 1 gives (1 == 1) ==>
    // acc(loc_x().val). The relaxed write exhales through up(loc_x()) instead, and only the
    // release write is preceded by the assert on rel.
    assertContains(viper(method(allocs + "[y]_Rel := 1; [y]_Rlx := 2")),
      "assert acc(loc_y().rel, wildcard)\n  exhale (1 == 1) ==> acc(loc_x().val)\n  " + init,
      "exhale (2 == 1) ==> acc(up(loc_x()).val)\n  " + init)
  }

  @Test def acquireAndRelaxedReadsTakeTheirValueOnce(): Unit = {
    val text = viper(method("var t; var u; var w; " + allocs + "t := [y]_Acq; u := [y]_Rlx; w := [z]_Acq; " +
      "while ((t := [y]_Acq) == 3) invariant True {skip}"))
    // An acquire read first asserts init and binds the value to a fresh h. It inhales the
    // invariant only if that value is not yet in taken, then adds it, so each value's resource is
    // gained once. A relaxed read inhales through down(loc_x()). The loop-condition read becomes t
    // := h2 followed by inhale t != 3, the negated condition.
    assertContains(text, "assert acc(loc_y().init, wildcard) && loc_y().init\n  t := h\n  if (!(t in loc_y().taken)) {\n" +
      "    inhale (t == 1) ==> acc(loc_x().val)\n    loc_y().taken := loc_y().taken union Set(t)\n  }",
      "u := h0\n  if (!(u in loc_y().taken)) {\n    inhale (u == 1) ==> acc(down(loc_x()).val)",
      "assert acc(loc_z().init, wildcard) && loc_z().init\n  w := h1\n  assert",
      "t := h2\n  inhale t != 3\n  if (!(t in loc_y().taken))", "var h2: Int")
  }

  @Test def casSwapsTheInvariantOnSuccess(): Unit = {
    val text = viper(method("var r; " + allocs + "r := CAS(z, 0, 1)_RlxRlx; while ((r := CAS(z, 0, 2)_AcqRel) != 0) invariant True {skip}"))
    val check = "assert acc(loc_z().rmw, wildcard) && (acc(loc_z().init, wildcard) && loc_z().init)\n  "
    // On success (r == 0) the invariant is inhaled at the expected value and exhaled at the new
    // one. For example (0 == 0) ? acc(..) : true yields acc and (1 == 0) yields true. RlxRlx
    // routes these through down and up. After the AcqRel loop, r is fixed to 0 and the plain
    // location is used.
    assertContains(text, check + "r := h\n  if (r == 0) {\n    inhale (0 == 0) ? acc(down(loc_x()).val) : true\n" +
      "    exhale (1 == 0) ? acc(up(loc_x()).val) : true\n  }",
      check + "r := 0\n  inhale (0 == 0) ? acc(loc_x().val) : true\n  exhale (2 == 0) ? acc(loc_x().val) : true\n}")
  }

  @Test def fencesMoveResourcesThroughUpAndDown(): Unit = {
    // FenceRel exhales its assertion and re-inhales it on up(loc_x()). FenceAcq visits each
    // allocated name (x, then k). When it holds full permission to down(..), it saves the value in
    // w or w0 and moves it to the plain location.
    assertContains(viper(method("x := alloc(); k := alloc(); FenceRel(acc(x) && *x == 1); FenceAcq")),
      "exhale acc(loc_x().val) && (loc_x().val == 1)\n  inhale acc(up(loc_x()).val) && (up(loc_x()).val == 1)\n",
      "if (perm(down(loc_x()).val) == write) {\n    w := down(loc_x()).val\n    exhale acc(down(loc_x()).val)\n" +
        "    inhale acc(loc_x().val) && (loc_x().val == w)\n  }\n  if (perm(down(loc_k()).val) == write) {\n    w0 := down(loc_k()).val")
  }

  @Test def forkCopiesArgumentsAndJoinBindsResult(): Unit = {
    val text = viper(method("var r; var a; a := 2; t := fork(m, a + 1, 5); r := join(t)") +
      method("Result := p", pre = "p > q", post = "Result == p + q", name = "m", args = "p, q"))
    // fork copies each argument into c and c0 and exhales m's precondition on them (p > q becomes
    // c > c0). join binds r to h and inhales the postcondition with Result as r and p + q as c +
    // c0.
    assertContains(text, "c := a + 1\n  c0 := 5\n  exhale c > c0\n  r := h\n  inhale r == (c + c0)\n",
      "method m(p: Int, q: Int) returns (Result: Int)\n  requires p > q\n  ensures Result == (p + q)")
  }

  @Test def assertionFormsAndModalities(): Unit = {
    // Checks how each modality is translated. Acq gives an empty taken set, while the [1:=emp,
    // 4:=emp] form gives taken == Set(1, 4). Uninit needs full init permission with !init, whereas
    // Init needs only wildcard permission, and not True or False prints as (!true || false).
    assertContains(viper(method(allocs, pre = "Up(acc(x) && *x == 1) && Down(*x > 0)",
      post = "Rel(y, v == 1 => acc(x)) && Acq(y, v == 1 => acc(x)) && Acq(y, v == 1 => acc(x)[1:=emp, 4:=emp]) && " +
        "RMWAcq(z, v == 0 ? acc(x) : True) && Init(y) && Uninit(z) && (not True or False => Result != -1)")),
      "requires (acc(up(loc_x()).val) && (up(loc_x()).val == 1)) && (down(loc_x()).val > 0)",
      "acc(loc_y().rel, wildcard)", "(acc(loc_y().taken) && (loc_y().taken == Set[Int]()))",
      "(acc(loc_y().taken) && (loc_y().taken == Set(1, 4)))", "acc(loc_z().rmw, wildcard)",
      "(acc(loc_y().init, wildcard) && loc_y().init)", "(acc(loc_z().init) && !loc_z().init)",
      "((!true || false) ==> (Result != -1))")
  }

  @Test def translationFailsOnAnotherInvariantOrAJoinInAnotherMethod(): Unit = {
    val wrong = translate(method(allocs, post = "Rel(y, v == 2 => acc(x)) && Acq(x, True)"))
    assertContains(wrong.problemOutput, "[Method: main] [Position: 1.",
      "Problem with Assertion: The invariant ((v==2)=>acc(x)) in Rel(y,((v==2)=>acc(x))) is not the invariant that y was allocated with",
      "Problem with Assertion: The invariant True in Acq(x,True) is not the invariant that x was allocated with")
    assertContains(translate(method("t := fork(m)") + method("var r; r := join(t)", name = "m")).problemOutput,
      "[Method: m] [Position: 2.", "Problem with Thread: The thread joined on token t was forked in another method")
  }

  @Test def macrosAreExpandedInEveryAssertion(): Unit = {
    // P refers to Q before Q is defined, so expansion does not depend on definition order. Macros
    // must be expanded in the precondition, the postcondition and the invariant used by the
    // release write.
    assertContains(viper("define P Rel(y, Q) define Q (v == 1 => acc(x))\n" +
      method("x := alloc(); y := alloc(Q)_AR; [y]_Rel := 1; FenceRel(acc(x))", pre = "P", post = "Acq(y, Q)")),
      "requires acc(loc_y().rel, wildcard)", "ensures acc(loc_y().taken)", "exhale (1 == 1) ==> acc(loc_x().val)")
  }
}
