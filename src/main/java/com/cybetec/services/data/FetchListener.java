package com.cybetec.services.data;

/**
 * Told once when a fetch of external data ends.
 */
public interface FetchListener {
  void onFetchFinished(FetchResult result);
}
