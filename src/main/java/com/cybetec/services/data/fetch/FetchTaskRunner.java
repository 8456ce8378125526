package com.cybetec.services.data.fetch;

import com.cybetec.NewManager;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.util.TaskRunMode;

import java.util.List;

/**
 * Runs fetch requests together, each through the manager of its type, and tells the listener once
 * when all have ended: updated when any of them brought new data. While they run, the wait is shown
 * in the most visible mode that any request asks for. Starts on construction.
 */
public class FetchTaskRunner implements FetchListener {
  private final FetchListener mListener;
  private final TaskRunMode mMode;
  private int mPending;
  private boolean mUpdated;

  public FetchTaskRunner(final List<FetchRequest> requests, final FetchListener listener) {
    mListener = listener;
    mMode = getMode(requests);
    mPending = requests.size() + 1;
    if (mMode != TaskRunMode.BG) {
      NewManager.getInstance().showWaitingDialog(mMode);
    }
    for (final FetchRequest request : requests) {
      final BaseDataManager manager = ExternalManagers.get(request.externalType);
      if (manager != null) {
        manager.fetchData(request, this);
      } else {
        onFetchFinished(FetchResult.createError());
      }
    }
    // The extra count keeps the runner open until every request has been handed out.
    onFetchFinished(FetchResult.createUpdate(false));
  }

  /**
   * FRONT over DIM over HOUR_GLASS over BG.
   */
  private static TaskRunMode getMode(final List<FetchRequest> requests) {
    TaskRunMode mode = TaskRunMode.BG;
    for (final FetchRequest request : requests) {
      if (rank(request.mode) > rank(mode)) {
        mode = request.mode;
      }
    }
    return mode;
  }

  private static int rank(final TaskRunMode mode) {
    switch (mode) {
      case FRONT: return 3;
      case DIM: return 2;
      case HOUR_GLASS: return 1;
      default: return 0;
    }
  }

  @Override
  public synchronized void onFetchFinished(final FetchResult result) {
    if (mPending <= 0) {
      return;
    }
    mUpdated |= result.update;
    if (--mPending == 0) {
      if (mMode != TaskRunMode.BG) {
        NewManager.getInstance().closeWaitingDialog();
      }
      if (mListener != null) {
        mListener.onFetchFinished(FetchResult.createUpdate(mUpdated));
      }
    }
  }
}
