/*
 * Holds the outcome of a survey sync: a fixed success flag and trimmedLayers list, plus a message
 * that stays settable.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.List;

public class SurveySyncResult {
  public final boolean success;
  public final List<String> trimmedLayers;
  /**
   * Null unless given through the three-argument constructor or setAdditionalMessage.
   */
  public String additionalMessage;

  public SurveySyncResult(boolean success, List<String> trimmedLayers)
  {
      this.success = success;
      this.trimmedLayers = trimmedLayers;
  }

  public SurveySyncResult(boolean success, List<String> trimmedLayers, String message)
  {
      this.success = success;
      this.trimmedLayers = trimmedLayers;
      additionalMessage = message;
  }

  public void setAdditionalMessage(String message){
      additionalMessage = message;
  }

}
