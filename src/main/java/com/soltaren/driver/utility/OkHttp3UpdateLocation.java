package com.soltaren.driver.utility;

/**
 * The connection MyService sends the driver's position with: the same requests, request types
 * and callback as OkHttp3Connection.
 */
public class OkHttp3UpdateLocation extends OkHttp3Connection {
}
