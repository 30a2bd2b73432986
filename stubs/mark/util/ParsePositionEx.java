/*
 * Stands in for the mark.util date-parser library, which no registry serves: a small working
 * replacement written from the calls that gate.slam.ScoreOnDate makes.
 */
package mark.util;

import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

/**
 * A ParsePosition that also holds what the last parse found.
 */
public class ParsePositionEx extends ParsePosition {
  private Map<String, Object> features = new HashMap<String, Object>();

  public ParsePositionEx(int index) {
    super(index);
  }

  public Map<String, Object> getFeatures() { return features; }
}//ParsePositionEx
