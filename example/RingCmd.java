/*
 * Ring admin commands through the library's CmdExecutor:
 * RingCmd info | shutdown | pause | resume | stop JOBID GROUPID | stop-instance ID
 */
import tenx.common.ring.common.CmdExecutor;

public class RingCmd {

    public static void main(String[] args) throws Exception {
        String cmd = args.length == 0 ? "" : args[0];
        // String.matches must match the whole argument, so "info" passes and "infos" does not.
        // Extra arguments after info, shutdown, pause or resume are accepted and ignored, stop
        // needs exactly two more and stop-instance exactly one. With no arguments cmd is "" and
        // fails every test.
        if (!cmd.matches("info|shutdown|pause|resume") && !(cmd.equals("stop") && args.length == 3)
                && !(cmd.equals("stop-instance") && args.length == 2)) {
            System.err.println("usage: RingCmd info | shutdown | pause | resume"
                    + " | stop JOBID GROUPID | stop-instance ID");
            System.exit(2);
        }
        CmdExecutor executor = new CmdExecutor("ring-cmd");
        switch (cmd) {
            case "info":
                executor.printRingInfo();
                break;
            case "shutdown":
                executor.runRingShutdownCmd();
                break;
            case "pause":
                executor.runPauseCmd();
                break;
            case "resume":
                executor.runResumeCmd();
                break;
            case "stop":
                System.out.println(executor.runJobStopCmd(args[1], args[2]));
                break;
            // Only stop-instance with one ID reaches here, because the check above exits on
            // anything else.
            default:
                System.out.println(executor.runJobStopCmd(args[1]));
        }
    }
}
