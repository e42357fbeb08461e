/*
 * A named step run at startup; doAction performs it and may throw.
 */
package tenx.common.ring.common;

public interface IBootupAction {
    public String getName();

    public void doAction() throws Exception;
}
