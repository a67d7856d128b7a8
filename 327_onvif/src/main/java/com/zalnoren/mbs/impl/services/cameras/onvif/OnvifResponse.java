/*
 * Bundles one finished ONVIF exchange: the raw HttpResponse, its parsed SOAP root and the time
 * OnvifRequest measured, with the HTTP parts reached through delegation.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import org.w3c.dom.Node;

public class OnvifResponse {

  private HttpResponse httpResponse;
  private Node parsedSOAPData;
  
  /**
   * Milliseconds from the start of the send to the end of parsing, shown only by toString.
   */
  private long executionTime;

  public OnvifResponse(HttpResponse httpResponse, Node parsedSOAPData, long executionTime) {
    this.httpResponse = httpResponse;
    this.parsedSOAPData = parsedSOAPData;
    this.executionTime = executionTime;
  }

  public int getHTTPResponseCode() {
    return httpResponse.getResponseCode();
  }

  public String getHTTPResponseData() {
    return httpResponse.getResponseData();
  }

  public Node getSOAPResponseData() {
    return parsedSOAPData;
  }

  @Override
  public String toString() {
    return "{" + 
           "code: " + getHTTPResponseCode() +
           " length: " + getHTTPResponseData().length() +
           " time: " + executionTime +
           "}";
  }
  
}
