/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.priderubikoncxf;

/**
 * One transaction alert of the JAX-WS port: the same record as the Axis client's.
 */
public class Sms extends com.rallenex.moonlight.alerts.priderubikon.Sms {
}
