package com.esri.core.tasks.na;

/**
 * Supported types of texts associated with a route or directions.
 */
public enum DirectionsStringType {
  /**
   * The message type has not been set or is unknown.
   */
  GENERAL("esriDSTGeneral"),
  /**
   * Indicates the beginning of travel along the route.
   */
  DEPART("esriDSTDepart"),
  /**
   * Indicates the end of travel along the route.
   */
  ARRIVE("esriDSTArrive"),
  /**
   * A length measurement of a route segment.
   */
  LENGTH("esriDSTLength"),
  /**
   * A time measurement of a route segment.
   */
  TIME("esriDSTTime"),
  /**
   * Summary description of the route.
   */
  SUMMARY("esriDSTSummary"),
  /**
   * A time window during which the vehicle can arrive at a stop, defined using
   * hours and minutes.
   */
  TIME_WINDOW("esriDSTTimeWindow"),
  /**
   * The amount of time that the vehicle, defined using hours and minutes,
   * arrives outside the time window at a stop. It's <code>null</code> if no time
   * window violation occurs at the stop.
   */
  VIOLATION_TIME("esriDSTViolationTime"),
  /**
   * The amount of time that the vehicle, defined using hours and minutes,
   * waits because it arrives at the stop before the time window begins.
   */
  WAIT_TIME("esriDSTWaitTime"),
  /**
   * The amount of time that the vehicle, defined using hours and minutes,
   * spends servicing the stop.
   */
  SERVICE_TIME("esriDSTServiceTime"),
  /**
   * The time at which the vehicle, defined using hours and minutes, is
   * expected to arrive at a stop. The return value comes in the format HH:mm.
   */
  ESTIMATED_ARRIVAL_TIME("esriDSTEstimatedArrivalTime"),
  /**
   * The cumulative length, from the first stop in a route to the current stop.
   */
  CUMULATIVE_LENGTH("esriDSTCumulativeLength"),
  /**
   * The street or driveway on which travel occurs along the route.
   */
  STREET_NAME("esriDSTStreetName"),
  /**
   * The signposted name of a highway that the route follows.
   */
  ALT_NAME("esriDSTAltName"),
  /**
   * A roadway branch onto which travel occurs along the route, for example
   * "FORESTWOOD DR".
   */
  BRANCH("esriDSTBranch"),
  /**
   * A signposted description of the destinations that are reachable via a
   * roadway branch, for example "ST LOUIS".
   */
  TOWARD("esriDSTToward"),
  /**
   * The street at an intersection that crosses the route at which travel
   * occurs along the route, for example "SHANTZ RD".
   */
  CROSS_STREET("esriDSTCrossStreet"),
  /**
   * The exit number for the intersection at which travel occurs along the
   * route.
   */
  EXIT("esriDSTExit");

  /**
   * Holds the string used in service messages for this type. It is set only by the constructor.
   */
  String mValue;

  private DirectionsStringType(String value) {
    mValue = value;
  }

  /**
   * Returns the service string rather than the constant name, so valueOf(toString()) fails; use
   * fromString to convert back.
   */
  @Override
  public String toString() {
    return mValue;
  }
  
  /**
   * Maps a service string such as "esriDSTDepart" back to its constant by exact, case-sensitive
   * comparison. A null or unrecognized value returns null rather than GENERAL, so callers must
   * handle null.
   */
  public static DirectionsStringType fromString(String value) {
    DirectionsStringType[] values = DirectionsStringType.values();
    for (DirectionsStringType dst : values) {
      // Calling equals on the stored value means a null argument simply never matches.
      if (dst.mValue.equals(value)) {
        return dst;
      }
    }
    return null;
  }
}
