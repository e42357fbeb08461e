/*
 * Callbacks a CmdNodeWatch makes when a matching event child newly appears under an instance's
 * command node; each receives the reporting instance id.
 */
package tenx.common.ring.common;

public interface ISysCmdListener {
    public void onShutdown(String instanceId) throws Exception;

    public void onPaused(String instanceId) throws Exception;

    public void onResumed(String instanceId) throws Exception;

    public void onJobFound(String instanceId) throws Exception;

    public void onJobNotFound(String instanceId) throws Exception;

    public void onJobNotStoppable(String instanceId) throws Exception;

    public void onJobStopped(String instanceId) throws Exception;
}
