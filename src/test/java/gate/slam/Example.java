/*
 * Loads a saved ANNIE pipeline, appends a Score On Date Finder for the en_GB locale, runs both
 * over one text file and prints every Date and Score annotation with its features. The order of
 * calls matters: GATE must be initialised and both plugins registered before the pipeline is
 * loaded and the finder is created.
 */
package gate.slam;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.ProcessingResource;
import gate.Utils;
import gate.creole.ConditionalSerialAnalyserController;
import gate.creole.Plugin;
import gate.creole.ResourceReference;
import gate.util.persistence.PersistenceManager;

import java.io.File;

/**
 * Runs ANNIE, then the installed Score On Date Finder, on the text file named by the first
 * argument, with the document's date (its metaDate) from the optional second, and prints each
 * Date and each Score.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Gate.init();
    Plugin annie = new Plugin.Maven("uk.ac.gate.plugins", "annie", "9.1");
    Gate.getCreoleRegister().registerPlugin(annie);
    // The finder's class must be registered here, or creating gate.slam.ScoreOnDate below fails.
    Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("gate.slam", "score-on-date", "1.0"));

    ConditionalSerialAnalyserController pipeline = (ConditionalSerialAnalyserController)
      PersistenceManager.loadObjectFromUrl(
        new ResourceReference(annie, "resources/ANNIE_with_defaults.gapp").toURL());
    ProcessingResource finder = (ProcessingResource) Factory.createResource(
      "gate.slam.ScoreOnDate", Utils.featureMap("locale", "en_GB"));
    finder.setParameterValue("inputASName", "");
    finder.setParameterValue("outputASName", "");
    // The finder reads its reference date from the document feature with this name, which is set
    // from the second argument.
    finder.setParameterValue("dateDocumentFeatureName", "metaDate");
    // Appending puts the finder after ANNIE's resources, so it runs on ANNIE's annotations.
    pipeline.add(finder);

    Document doc = Factory.newDocument(new File(args[0]).toURI().toURL(), "UTF-8");
    // With only one argument, the metaDate feature is never set.
    if(args.length > 1) { doc.getFeatures().put("metaDate", args[1]); }
    Corpus corpus = Factory.newCorpus("notes");
    corpus.add(doc);
    pipeline.setCorpus(corpus);
    pipeline.execute();

    // inDocumentOrder sorts by start offset, so the output follows the text.
    for(Annotation a : Utils.inDocumentOrder(doc.getAnnotations().get("Date"))) {
      System.out.println("Date \"" + Utils.stringFor(doc, a) + "\" normalized "
        + a.getFeatures().get("normalized") + " complete " + a.getFeatures().get("complete"));
    }
    for(Annotation a : Utils.inDocumentOrder(doc.getAnnotations().get("Score"))) {
      String line = "Score \"" + Utils.stringFor(doc, a) + "\" date " + a.getFeatures().get("date")
        + " (" + a.getFeatures().get("dateType") + ")";
      // A feature that the Score lacks prints as null.
      for(String type : new String[] {"metaDate", "headerDate", "previousDate", "contextDate"}) {
        line += ", " + type + " " + a.getFeatures().get(type);
      }
      System.out.println(line);
    }
  }//main
}//Example
