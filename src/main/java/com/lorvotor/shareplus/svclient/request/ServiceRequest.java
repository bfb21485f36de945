package com.lorvotor.shareplus.svclient.request;

/**
 * Base class for SOAP service requests that belong to a service group.
 *
 */
public abstract class ServiceRequest extends com.lorvotor.http.soap.SoapEnvelope {
  /**
   * Returned by getElementName, so the service group, not the request name, is what this request
   * reports as its element name.
   */
  private String serviceGroup;

  /**
   * Creates new instance of the <code>ServiceRequest</code> class.
   *
   * @param requestName request name
   * @param serviceGroup service group name
   */
  public ServiceRequest(String requestName, String serviceGroup) {
    super(requestName);

    this.serviceGroup = serviceGroup;

  }

  /**
   * Same as the two-argument form, but passes an explicit namespace to the envelope.
   */
  public ServiceRequest(String requestName, String serviceGroup, String namespace) {
    super(requestName, namespace);

    this.serviceGroup = serviceGroup;

  }

    /**
     * Gets the service group name.
     *
     * @return service group name
     */
  public final String getElementName() {
    return serviceGroup;
  }

}
