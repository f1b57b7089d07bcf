/*
 * Tests the parser on its own. Source text goes through parse from TestPrograms, and the resulting
 * MeldaRel nodes are compared with hand-built ones, fixing both which node each construct becomes
 * and the flags and precedence it gets. The last test feeds text outside the syntax to
 * TryParsing.parseInput and checks that a command-line run reports the parse failure.
 */
package MeldaRel

import org.junit.Test
import org.junit.Assert._
import TestPrograms._

class TryParsingTest {

  /**
   * Wraps the text in a one-method program and returns that method's body. A single statement
   * comes back as itself, several as a SeqStm.
   */
  private def body(text: String): Stm = parse(method(text)).methods.head.body

  /**
   * Returns the precondition of a one-method program whose body is skip.
   */
  private def pre(text: String): Assert = parse(method("skip", pre = text)).methods.head.pre

  /**
   * v names the value inside an invariant, so it is an assertion variable rather than a LocalVar.
   */
  private def v = ALocalVar("v")

  @Test def statementsLandInTheirNodesWithTheirFlags(): Unit = {
    val SeqStm(ss) = body("skip; var a; FenceAcq; FenceRel(True); x := alloc(); y := alloc(v == 1)_AR; " +
      "z := alloc(True)_RMW; a := [x]_NA; a := [y]_Acq; a := [y]_Rlx; [x]_NA := 1; [y]_Rel := 2; [y]_Rlx := a; " +
      "a := CAS(z, 0, 1)_AcqRlx; a := CAS(z, a, 2)_RlxRel; t := fork(m, 1, a); a := join(t); a := 3;")
    val a = LocalVar("a")
    // In statements the two HeapLoc flags follow the allocation: alloc() gives false, false; _AR
    // gives true, false; _RMW gives true, true. Names inside assertions are built as HeapLoc(name,
    // false, true), as in the while invariant and the pre tests below.
    val (x, ra, rmw) = (HeapLoc("x", false, false), HeapLoc("y", true, false), HeapLoc("z", true, true))
    // The mode flags are true for Acq on reads, for Rel on writes, and for the Acq and Rel halves
    // of a CAS suffix (AcqRlx gives true, false). The two allocs keep their invariants while
    // alloc() has none.
    assertEquals(Seq(Skip(), LocDecl(a), FenceAcq(), FenceRel(ATrueLiteral()), NAAlloc(x),
      AtomicAlloc(ra, false, AEqCmp(v, AIntLiteral(1))), AtomicAlloc(rmw, true, ATrueLiteral()),
      NARead(x, a), AtomicRead(ra, a, true), AtomicRead(ra, a, false), NAWrite(x, IntLiteral(1)),
      AtomicWrite(ra, IntLiteral(2), true), AtomicWrite(ra, a, false),
      CAS(HeapLoc("z", true, true), IntLiteral(0), IntLiteral(1), a, true, false),
      CAS(HeapLoc("z", true, true), a, IntLiteral(2), a, false, true),
      Fork("t", "m", Seq(IntLiteral(1), a)), Join("t", a), LocAssign(a, IntLiteral(3))), ss)
    assertTrue(ss.forall(_.pos.line == 1))
    // An if without else gets Skip as its else branch.
    assertEquals(If(LocalVar("c"), Skip(), Skip()), body("if c then {skip}"))
    assertEquals(If(EqCmp(a, IntLiteral(1)), LocAssign(a, IntLiteral(2)), SeqStm(Seq(Skip(), Skip()))),
      body("if a == 1 then { a := 2 } else { skip; skip }"))
    // The invariant becomes the While's third part, and the trailing semicolon in the block still
    // yields a single Skip.
    assertEquals(While(LtCmp(a, IntLiteral(3)), Skip(), Star(HeapLoc("x", false, true))),
      body("while a < 3 invariant *x { skip; }"))
  }

  @Test def expressionsNestWithTheirPrecedence(): Unit = {
    def rhs(e: String) = body("a := " + e).asInstanceOf[LocAssign].rhs
    val (a, b) = (LocalVar("a"), LocalVar("b"))
    // * binds tighter than + and -, which group to the left; -3 is parsed as one literal.
    assertEquals(Sub(Add(IntLiteral(1), Mul(IntLiteral(2), IntLiteral(-3))), a), rhs("1 + 2 * -3 - a"))
    // not binds tighter than and, which binds tighter than or. iffy starts with the keyword if but
    // is still a variable.
    assertEquals(Or(And(Not(a), b), EqCmp(LocalVar("iffy"), IntLiteral(1))), rhs("not a and b or iffy == 1"))
    // The conditional nests to the right.
    assertEquals(CondExp(GeCmp(a, IntLiteral(1)), TrueLit(), CondExp(NEqCmp(a, b), FalseLit(), a)),
      rhs("a >= 1 ? True : a != b ? False : a"))
    assertEquals(Add(NAReadExp(HeapLoc("x", false, false), a), AtomicReadExp(HeapLoc("y", true, false), b, true)),
      rhs("(a := [x]_NA) + (b := [y]_Acq)"))
    assertEquals(NAWriteExp(HeapLoc("x", false, false), a), rhs("([x]_NA := a)"))
    assertEquals(AtomicWriteExp(HeapLoc("y", true, false), a, false), rhs("([y]_Rlx := a)"))
    assertEquals(CASExp(HeapLoc("z", true, true), a, b, a, false, false), rhs("(a := CAS(z, a, b)_RlxRlx)"))
    // Comparisons are ordinary expressions, so they can be operands of *.
    assertEquals(Mul(LeCmp(a, b), GtCmp(b, a)), rhs("(a <= b) * (b > a)"))
  }

  @Test def assertionsNestWithTheStatedPrecedence(): Unit = {
    val (x, a) = (HeapLoc("x", false, true), ALocalVar("a"))
    val one = AIntLiteral(1)
    // => binds looser than &&, so the whole conjunction is the consequent.
    assertEquals(Implication(AEqCmp(a, one), SepConj(Access(x), AEqCmp(Star(x), AIntLiteral(2)))),
      pre("a == 1 => acc(x) && *x == 2"))
    // ?: is loosest and takes the whole or-chain as its condition, while Up and Down wrap
    // assertions.
    assertEquals(Conditional(AOr(ANot(a), AAnd(a, ALtCmp(AAdd(a, AMul(Star(x), one)), ASub(one, a)))),
      Up(Access(x)), Down(Init(x))), pre("not a or a and a + *x * 1 < 1 - a ? Up(acc(x)) : Down(Init(x))"))
    assertEquals(SepConj(SepConj(Uninit(x), Release(x, AGtCmp(v, one))), RMWAcquire(x, ANEqCmp(v, one))),
      pre("(Uninit(x) && Rel(x, v > 1)) && RMWAcq(x, v != 1)"))
    // The emp list applies to the whole invariant, and a trailing comma inside it is accepted.
    assertEquals(SepConj(Acquire(x, ALeCmp(v, one)), AcqWithEmp(x, AGeCmp(v, one), Seq(one, AIntLiteral(2)))),
      pre("Acq(x, v <= 1) && Acq(x, v >= 1[1:=emp, 2:=emp, ])"))
    assertEquals(AcqWithEmp(x, Implication(AEqCmp(v, one), Access(x)), Seq(one)), pre("Acq(x, (v == 1 => acc(x))[1:=emp])"))
    assertEquals(SepConj(AEqCmp(a, one), Access(x)), pre("(a == 1) && (acc(x))"))
    // Macros are kept in definition order; the second method's formal arguments come back as plain
    // names.
    val program = parse("define Q v == 1 define P acc(x)\n" + method("skip") + method("skip", name = "m", args = "a, b"))
    assertEquals(Seq(Macro("Q", AEqCmp(v, one)), Macro("P", Access(x))), program.macros)
    assertEquals(Seq("a", "b"), program.methods(1).formalArgs)
  }

  @Test def textOutsideTheSyntaxIsRejected(): Unit = {
    // Each text must fail to parse. Among them are empty input, a define with no method, a keyword
    // used as a variable, an alloc with an invariant but no mode suffix, two statements without a
    // separator, an implication with acc on its left, a chained assignment and a stray closing
    // brace.
    for (text <- Seq("", "define Q True", method("if := 1"), method("x := alloc(True)"), method("a := 1 b := 2"),
      method("skip", pre = "acc(x) => True"), method("a := [x]_Acq := 1"), method("skip") + "}"))
      assertFalse(text, TryParsing.parseInput(text).successful)
    // Through the command line, an incomplete statement must yield the parse failure and what the
    // parser expected.
    val out = run("-verify", file(method("x := ")))
    assertContains(out, "Parsing failed:", "expected")
  }
}
