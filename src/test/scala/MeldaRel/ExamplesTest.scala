/*
 * Runs Main on every file in the InputExamples resource directory and checks its console output,
 * and for -timeTests also the report file.
 */
package MeldaRel

import java.io.File
import org.junit.Test
import org.junit.Assert._
import TestPrograms._

/** The bundled InputExamples, through -runTests and -timeTests. */
class ExamplesTest {

  /**
   * Requires InputExamples to be a directory on the test classpath's file system.
   */
  private val examples = new File(getClass.getResource("/InputExamples").getPath).listFiles.map(_.getName).sorted

  @Test def runTestsVerifiesEveryBundledExample(): Unit = {
    assertTrue(examples.length >= 4)
    val out = run("-runTests")
    for (e <- examples) assertContains(out, "=== Verifying input file " + e + " ===\nSuccess\n")
  }

  @Test def timeTestsWritesTheTimesOfEveryExample(): Unit = {
    val report = File.createTempFile("meldarel", ".txt")
    report.deleteOnExit()
    val out = run("-timeTests", report.getAbsolutePath)
    val text = scala.io.Source.fromFile(report).mkString
    assertContains(out, text.trim)
    for (e <- examples)
      // The pattern accepts decimal or exponent notation for the times, such as 1.5E-4s.
      assertTrue(text, ("File: " + e + "\nTranslation Time: [0-9.E-]+s\nVerification Time: [0-9.E-]+s\nVerification succeeded.").r
        .findFirstIn(text).isDefined)
  }
}
