/*
 * Stand-in for the AMap SDK class DriveRouteResult: the answer to a drive route search, which the app
 * never asks for.
 */
package com.amap.api.services.route;

public class DriveRouteResult {
}
