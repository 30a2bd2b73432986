/*
 * Runs three hidden JAPE transducers over a document to find test scores and normalize the dates
 * around them, using a DateParser for every date string. init builds the transducers from the
 * grammar URLs and turns the optional locale string into a Locale. execute runs pre, normalizes
 * each Date annotation against the document date feature, and runs doc. It then copies the raw
 * document and header dates onto Score annotations and runs post. Finally it re-parses each
 * Score's candidate dates in a fixed order and picks one as the score's date. All three
 * transducers share the current document and annotation set names.
 */
package gate.slam;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.LanguageAnalyser;
import gate.ProcessingResource;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.util.InvalidOffsetException;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import mark.util.DateParser;
import mark.util.ParsePositionEx;

@CreoleResource(
  name        = "Score On Date Finder",
  interfaceName = "gate.ProcessingResource",
  comment     = "Finds test scores and the date on which they occurred"
)
public class ScoreOnDate
       extends AbstractLanguageAnalyser
       implements ProcessingResource, Serializable
{
  /**
   * Created by init and reused for every document; execute needs init to have run first and calls
   * these in the order pre, doc, post.
   */
  private LanguageAnalyser pre;
  private LanguageAnalyser doc;
  private LanguageAnalyser post;

  /**
   * Read only in init, so changing this URL after init does not change the grammar the pre
   * transducer uses.
   */
  private URL scoreGrammarURL = null;
  @CreoleParameter(
    defaultValue = "resources/jape/pre.jape",
    comment      = "The JAPE to be run before finding the document date"
  )
  public void setScoreGrammarURL(URL u) {
    scoreGrammarURL = u;
  }
  public URL getScoreGrammarURL() { return scoreGrammarURL; }

  private URL docGrammarURL = null;
  @CreoleParameter(
    defaultValue = "resources/jape/doc.jape",
    comment      = "The JAPE to be used for finding the date of the document"
  )
  public void setDocGrammarURL(URL u) {
    docGrammarURL = u;
  }
  public URL getDocGrammarURL() { return docGrammarURL; }

  private URL postGrammarURL = null;
  @CreoleParameter(
    defaultValue = "resources/jape/post.jape",
    comment      = "The JAPE to be run after finding the document date"
  )
  public void setPostGrammarURL(URL u) {
    postGrammarURL = u;
  }
  public URL getPostGrammarURL() { return postGrammarURL; }

  private String inputASName = null;
  /**
   * The name of the input annotation set.
   * @param s the name of the input annotation set
   */
  @RunTime
  @CreoleParameter(
    comment="the annotation set used as input to this PR"
  )
  public void setInputASName(String s) {
    inputASName = s;
  }
  /**
   * Gets the name of the input annotation set
   * @return the name of the input annotation set
   */
  public String getInputASName() { return inputASName; }

  private String outputASName = null;
  /**
   * The name of the output annotation set.
   * @param s the name of the output annotation set
   */
  @RunTime
  @CreoleParameter(
    comment="the annotation set use as ouput for this PR"
  )
  public void setOutputASName(String s) {
    outputASName = s;
  }
  /**
   * Gets the name of the output annotation set
   * @return the name of the output annotation set
   */
  public String getOutputASName() { return outputASName; }

  /**
   * Names the document feature holding a date string; execute uses its parsed value as the
   * reference date for Date annotations and copies the raw value onto Score annotations as
   * metaDate.
   */
  private String dateDocumentFeatureName = null;
  @RunTime
  @Optional
  @CreoleParameter(
    comment="the name of the document feature which stores the date of the document"
  )
  public void setDateDocumentFeatureName(String d) {
    dateDocumentFeatureName = d;
  }
  public String getDateDocumentFeatureName() {
    return dateDocumentFeatureName;
  }

  /**
   * A SimpleDateFormat pattern applied to every normalized date written by execute.
   */
  private String dateFormat = null;
  @RunTime
  @CreoleParameter(
    defaultValue = "dd/MM/yy",
    comment      = "the format to store normalized dates in"
  )
  public void setDateFormat(String f) {
    dateFormat = f;
  }
  public String getDateFormat() { return dateFormat; }

  private String localeInfo = null;
  @Optional
  @CreoleParameter(
    comment      = "the locale to use for parsing dates, in the form lang(_country(_variant)?)?"
  )
  public void setLocale(String l) {
    this.localeInfo = l;
  }
  public String getLocale() { return localeInfo; }
  /**
   * Set by init from localeInfo; stays null when no locale was given, and execute then falls back
   * to the JVM default.
   */
  private Locale locale = null;

  public Resource init() throws ResourceInstantiationException {
    // Marks the transducers as hidden resources so only this PR is exposed, not its three internal
    // parts.
    FeatureMap hidden = Factory.newFeatureMap();
    Gate.setHiddenAttribute(hidden, true);

    FeatureMap preFeatures = Factory.newFeatureMap();
    preFeatures.put("grammarURL", scoreGrammarURL);
    pre = (LanguageAnalyser)
          Factory.createResource(
            "gate.creole.Transducer",
            preFeatures,
            hidden
          );

    FeatureMap docFeatures = Factory.newFeatureMap();
    docFeatures.put("grammarURL", docGrammarURL);
    doc = (LanguageAnalyser)
          Factory.createResource(
            "gate.creole.Transducer",
            docFeatures,
            hidden
          );

    FeatureMap postFeatures = Factory.newFeatureMap();
    postFeatures.put("grammarURL", postGrammarURL);
    post = (LanguageAnalyser)
          Factory.createResource(
            "gate.creole.Transducer",
            postFeatures,
            hidden
          );

    // A null or blank locale string leaves locale null, which is not an error.
    if(localeInfo == null || localeInfo.trim().equals("")) {
      //do nothing
    } else {
      // For example "en_GB" splits into two parts and gives new Locale("en","GB"); four or more
      // parts throw. String.split drops trailing empty strings, so "en_" counts as one part.
      String[] s = localeInfo.split("_");

      if(s.length == 1) {
        locale = new Locale(s[0]);
      } else
      if(s.length == 2) {
        locale = new Locale(s[0],s[1]);
      } else
      if(s.length == 3) {
        locale = new Locale(s[0],s[1],s[2]);
      } else
      throw new ResourceInstantiationException(
        localeInfo + " is not a valid Locale"
      );
    }

    return this;
  }//init

  public void execute() throws ExecutionException {
    try {
      Document d = getDocument();

      // Document and annotation set names are set on all three transducers before any of them
      // runs.
      pre.setDocument(d);
      pre.setParameterValue("inputASName", inputASName);
      pre.setParameterValue("outputASName",outputASName);

      doc.setDocument(d);
      doc.setParameterValue("inputASName", inputASName);
      doc.setParameterValue("outputASName",outputASName);

      post.setDocument(d);
      post.setParameterValue("inputASName", inputASName);
      post.setParameterValue("outputASName",outputASName);

      pre.execute();

      DateFormat df = new SimpleDateFormat(dateFormat);

      // Locale priority: a Locale stored in the doc transducer's "locale" feature, then the
      // configured locale, then the JVM default; a failed lookup or cast is ignored.
      Locale locale = null;
      try {
        locale = (Locale) doc.getFeatures().get("locale");
      } catch(Exception e) {
      }

      if(locale == null) { locale = this.locale; }
      if(locale == null) { locale = Locale.getDefault(); }

      DateParser dp = new DateParser(locale);

      // headerDate stays null unless the whole feature string parses; a partial parse, a missing
      // feature or any thrown exception leaves it null.
      Date headerDate = null;
      try {
        String dateString = (String)
          d.getFeatures().get(dateDocumentFeatureName);

        ParsePositionEx pos = new ParsePositionEx(0);
        Date tmp = dp.parse(dateString, pos, null);

        if(tmp != null) {
          if(pos.getIndex() == dateString.length()) {
            headerDate = tmp;
          }
        }
      } catch(Exception e) {
      }

      // An empty feature map as constraint selects every Date annotation in the input set.
      AnnotationSet dateAS =
        d.getAnnotations(inputASName).get("Date", Factory.newFeatureMap());

      for(Iterator i = dateAS.iterator(); i.hasNext(); ) {
        Annotation a = (Annotation) i.next();

        try {
          String dateString = d.getContent().getContent(
            a.getStartNode().getOffset(), a.getEndNode().getOffset()
          ).toString();

          // Each Date is parsed relative to headerDate and gets its features only when the whole
          // covered text is consumed. An exception skips only the current annotation.
          ParsePositionEx pos = new ParsePositionEx(0);
          Date tmp = dp.parse(dateString, pos, headerDate);

          if(tmp != null) {
            if(pos.getIndex() == dateString.length()) {
              a.getFeatures().put("normalized", df.format(tmp));
              a.getFeatures().put("relative",
                pos.getFeatures().get("relative"));
              // "complete" is "true" only when the parser reports zero inferred parts.
              if(pos.getFeatures().get("inferred").equals(0)) {
                a.getFeatures().put("complete", "true");
              } else {
                a.getFeatures().put("complete", "false");
              }
            }
          }
        } catch(Exception e) {
        }
      }

      // Runs after Date annotations carry normalized, relative and complete features, so those
      // features are already present for its grammar.
      doc.execute();

      AnnotationSet scoreAS =
        d.getAnnotations(outputASName).get("Score", Factory.newFeatureMap());

      Object metaDate = d.getFeatures().get(
        dateDocumentFeatureName);
      String headerText = null;

      // Only one DocumentDate annotation is used, the first the iterator returns; its covered text
      // becomes headerDate.
      AnnotationSet as = d.getAnnotations(inputASName).get("DocumentDate");

      if(as != null && as.size() > 0) {
        Annotation a = (Annotation) as.iterator().next();
        try {
          headerText = d.getContent().getContent(
            a.getStartNode().getOffset(), a.getEndNode().getOffset()
          ).toString();
        } catch(InvalidOffsetException ioe) {
        }
      }

      // Copies the raw, unparsed date strings onto every Score before post runs.
      for(Iterator i = scoreAS.iterator(); i.hasNext(); ) {
        Annotation a = (Annotation) i.next();
        if(metaDate != null)
          a.getFeatures().put("metaDate", metaDate);
        if(headerText != null)
          a.getFeatures().put("headerDate", headerText);
      }

      post.execute();

      // Scores are fetched again because post runs over the output set after the first fetch.
      scoreAS =
        d.getAnnotations(outputASName).get("Score", Factory.newFeatureMap());

      for(Iterator i = scoreAS.iterator(); i.hasNext(); ) {
        Annotation a = (Annotation) i.next();
        // The reference date starts at the current time. Each fully specified parse replaces it,
        // so candidates are resolved in the order metaDate, headerDate, previousDate, contextDate.
        // Each one is resolved against the last complete one before it.
        Date refDate = new Date();

        List<String> types = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        if(a.getFeatures().containsKey("metaDate")) {
          types.add("metaDate");
          values.add((String) a.getFeatures().get("metaDate"));
        }
        if(a.getFeatures().containsKey("headerDate")) {
          types.add("headerDate");
          values.add((String) a.getFeatures().get("headerDate"));
        }
        if(a.getFeatures().containsKey("previousDate")) {
          types.add("previousDate");
          values.add((String) a.getFeatures().get("previousDate"));
        }
        if(a.getFeatures().containsKey("contextDate")) {
          types.add("contextDate");
          values.add((String) a.getFeatures().get("contextDate"));
        }

        for(int j=0; j<values.size(); j++) {
          String date = values.get(j);
          if(date != null) {
            ParsePositionEx pos = new ParsePositionEx(0);
            Date tmp = dp.parse(date, pos, refDate);
            if(tmp != null && pos.getIndex() == date.length()) {
              Integer inferred = (Integer) pos.getFeatures().get("inferred");
              // accurate is read as bit flags. For example, 2 (binary 10) passes the test below
              // and the day becomes 15, while 1 and 3 leave the day unchanged.
              int accurate = ((Integer) pos.getFeatures().get("accurate")).intValue();

              // accuracy bit 2 set without bit 1: use the 15th as the day
              if((accurate & 2) == 2 && (accurate & 1) != 1) {
                tmp.setDate(15);
              }

              // The raw string feature is replaced by its date formatted with dateFormat.
              a.getFeatures().put(types.get(j), df.format(tmp));
              if(inferred != null && inferred.equals(0)) {
                refDate = tmp;
              }
            } else {
              // A candidate that fails to parse fully is removed, so it cannot be chosen as the
              // date below.
              a.getFeatures().remove(types.get(j));
            }
          }
        }
        // Later checks override earlier ones, giving priority contextDate, then headerDate, then
        // metaDate. With metaDate and contextDate both present, date takes the contextDate value.
        // previousDate is never chosen. With no candidates, date and dateType are both stored as
        // null.
        Object date = a.getFeatures().get("metaDate");
        String dateType = null;
        if(date != null) {
          dateType = "metaDate";
        }
        Object header = a.getFeatures().get("headerDate");
        if(header != null) {
          date = header;
          dateType = "headerDate";
        }
        Object context = a.getFeatures().get("contextDate");
        if(context != null) {
          date = context;
          dateType = "contextDate";
        }
        a.getFeatures().put("date", date);
        a.getFeatures().put("dateType", dateType);
      }
    } catch(ResourceInstantiationException ri) {
      // Resource errors raised during processing are rethrown wrapped as ExecutionException.
      throw new ExecutionException(ri);
    } finally {
      // Detaches the document from every transducer even when execution fails, so none keeps a
      // reference to it between runs.
      pre.setDocument(null);
      doc.setDocument(null);
      post.setDocument(null);
    }
  }//execute()
}//ScoreOnDate
