package tenx.common.job;

/**
 * A job that a backlog entry names by its class. The library's caller supplies the classes.
 */
public interface IJob {
}
