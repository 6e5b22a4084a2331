/*
 * Abstract base that implements v7; its constructor ignores the ConstructorTag argument.
 */
package analytics.proxy;

import l3.v7;

public abstract class AbstractMeasurement implements v7 {

    public AbstractMeasurement(ConstructorTag tag) {}

}
