/*
 * Empty class with no fields, constructors or methods of its own.
 */
package com.fennoria.uib.ws.client;

public class IncidentManagerCBIServiceClient {
}
