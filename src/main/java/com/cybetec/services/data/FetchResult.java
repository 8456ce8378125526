package com.cybetec.services.data;

/**
 * How a fetch ended: update is true when new data arrived; error and cancel mark a fetch that
 * failed or was dropped.
 */
public class FetchResult {
  public final boolean update;
  public final boolean error;
  public final boolean cancel;

  private FetchResult(final boolean update, final boolean error, final boolean cancel) {
    this.update = update;
    this.error = error;
    this.cancel = cancel;
  }

  public static FetchResult createUpdate(final boolean update) {
    return new FetchResult(update, false, false);
  }

  public static FetchResult createError() {
    return new FetchResult(false, true, false);
  }

  public static FetchResult createCancel() {
    return new FetchResult(false, false, true);
  }
}
