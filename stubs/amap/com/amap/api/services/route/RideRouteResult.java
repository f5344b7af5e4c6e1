/*
 * Stand-in for the AMap SDK class RideRouteResult: the answer to a ride route search, which the app
 * never asks for.
 */
package com.amap.api.services.route;

public class RideRouteResult {
}
