package com.cyvobex.tracking.service_binder;

/**
 * These codes are shared with the service and must match its values; 1xx cover connection
 * lifecycle, 2xx client-count queries.
 */
public class ServiceMessages {
  /** The client is bound to the service. */
  public static final int BIND_CLIENT = 100;
  /** The client is unbinding/unbound from the service. */
  public static final int UNBIND_CLIENT = 101;

  /** Service wants to confirm client is still alive, message must be responded to. */
  public static final int PING_CLIENT = 102;


  /** Client requests the current number of bound clients from the service. */
  public static final int REQUEST_CLIENT_COUNT = 200;

  /** This is the response from a request for client count, it contains an int in arg1. */
  public static final int CLIENT_COUNT_RESPONSE = 201;
}
