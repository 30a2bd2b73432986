/*
 * Each test builds its document through run, which loads ANNIE once into a static controller and
 * then adds a new finder for the requested locale. After running, it removes and deletes that
 * finder, so the controller goes back to plain ANNIE for the next call. The assertions then check
 * the Score and Date features, read in document order.
 */
package gate.slam;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.ProcessingResource;
import gate.Utils;
import gate.creole.Plugin;
import gate.creole.ResourceInstantiationException;
import gate.creole.ResourceReference;
import gate.creole.ConditionalSerialAnalyserController;
import gate.test.GATEPluginTestCase;
import gate.util.persistence.PersistenceManager;

import java.util.List;

/**
 * Runs ANNIE, then the Score On Date Finder with its default grammars, on short notes.
 */
public class ScoreOnDateTest extends GATEPluginTestCase {
  /**
   * This controller is shared by every test method and is loaded on the first call to run.
   */
  private static ConditionalSerialAnalyserController annie = null;

  /** Runs the pipeline on text whose metaDate document feature is metaDate. */
  private Document run(String text, String metaDate, String locale) throws Exception {
    if(annie == null) {
      annie = (ConditionalSerialAnalyserController) PersistenceManager.loadObjectFromUrl(
        new ResourceReference(new Plugin.Maven("uk.ac.gate.plugins", "annie", "9.1"),
          "resources/ANNIE_with_defaults.gapp").toURL());
    }
    ProcessingResource finder = (ProcessingResource) Factory.createResource(
      "gate.slam.ScoreOnDate", Utils.featureMap("locale", locale));
    finder.setParameterValue("inputASName", "");
    finder.setParameterValue("outputASName", "");
    finder.setParameterValue("dateDocumentFeatureName", "metaDate");
    Document doc = Factory.newDocument(text);
    doc.getFeatures().put("metaDate", metaDate);
    Corpus corpus = Factory.newCorpus("notes");
    corpus.add(doc);
    // The finder is added last, so it sees ANNIE's output.
    annie.add(finder);
    annie.setCorpus(corpus);
    // The finally block removes the finder even when execution throws; otherwise a later call
    // would run two finders.
    try {
      annie.execute();
    } finally {
      annie.remove(finder);
      Factory.deleteResource(finder);
    }
    return doc;
  }

  private List<Annotation> annotations(Document doc, String type) {
    return Utils.inDocumentOrder(doc.getAnnotations().get(type));
  }

  public void testScoresGetTheirDates() throws Exception {
    Document doc = run("Date: 12 March 2010\n"
      + "MMSE 24/30 on 14/02/2010.\n"
      + "In January 2009 his MMSE was 27/30.\n"
      + "He is more forgetful now. MMSE: 25.\n", "14/03/2010", "en_GB");
    List<Annotation> scores = annotations(doc, "Score");
    assertEquals(3, scores.size());
    // The first score has its own date in the sentence, so its type is contextDate.
    assertEquals("14/02/10", scores.get(0).getFeatures().get("date"));
    assertEquals("contextDate", scores.get(0).getFeatures().get("dateType"));
    assertEquals("15/01/09", scores.get(1).getFeatures().get("date"));
    assertEquals("contextDate", scores.get(1).getFeatures().get("dateType"));
    // The last sentence holds no date, so the score falls back to the header's 12 March 2010.
    assertEquals("12/03/10", scores.get(2).getFeatures().get("date"));
    assertEquals("headerDate", scores.get(2).getFeatures().get("dateType"));
    Annotation header = annotations(doc, "Date").get(0);
    assertEquals("12/03/10", header.getFeatures().get("normalized"));
    // All of day, month and year are written, so the Date is complete.
    assertEquals("true", header.getFeatures().get("complete"));
  }

  public void testDateRules() throws Exception {
    // a metaDate that does not parse is dropped; en_US reads 3/4/10 as March 4
    Annotation score = annotations(run("MMSE of 22 on 3/4/10.", "unknown", "en_US"), "Score").get(0);
    assertFalse(score.getFeatures().containsKey("metaDate"));
    assertEquals("04/03/10", score.getFeatures().get("date"));

    // a Date whose year comes from the reference is not complete
    Annotation date = annotations(run("MMSE of 22 on 5 June.", "14/03/2010", "en_GB"), "Date").get(0);
    assertEquals("05/06/10", date.getFeatures().get("normalized"));
    assertEquals("false", date.getFeatures().get("complete"));

    // Creation must throw ResourceInstantiationException; the empty catch is how this check
    // passes.
    try {
      Factory.createResource("gate.slam.ScoreOnDate", Utils.featureMap("locale", "en_GB_x_y"));
      fail("a locale of four parts is refused");
    } catch(ResourceInstantiationException e) {
    }
  }
}//ScoreOnDateTest
