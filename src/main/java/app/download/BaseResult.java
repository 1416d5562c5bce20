package app.download;

/**
 * Result of a licence or trial call: SuccessState, or ErrorState with the message to show.
 */
public abstract class BaseResult {
    BaseResult() {
    }
}
