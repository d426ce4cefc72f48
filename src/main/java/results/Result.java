package results;

/**
 * The final result a util.status.ResultListener receives; nothing reads members of it.
 */
public class Result {
}
