package tenx.common.job;

import tenx.common.utils.Snippets;

public class JobFactory {

    private JobFactory() {
    }

    /**
     * jobType is the fully qualified name of a class implementing IJob with a public
     * (String jobData, String appName) constructor.
     */
    public static IJob getJob(final String jobType, final String jobData, final String appName)
            throws Exception {
        Snippets.ThrowIfNullOrEmptyString(jobType, "jobType cannot be null or empty !");
        return Class.forName(jobType).asSubclass(IJob.class)
                .getConstructor(String.class, String.class)
                .newInstance(jobData, appName);
    }
}
