/*
 * Native jobs add nothing to the base conf, and their Properties bag starts as null.
 */
package io.milerix.dispatcher.job.conf;

public class NativeDispatcherJobConf extends DispatcherJobConf {
}
