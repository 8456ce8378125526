package mobi.zallefen.external;

/**
 * Told when the Outbrain recommendations of a message have been fetched (or why not).
 */
public interface PAOutbrainListener {

    void onZalleFenOutbrainFinished(boolean success, String errorMessage);
}
