/*
 * Base for the data managers kept by ExternalManagers: holds the current Template, reaches the
 * NewManager singleton and its UI container, and declares the fetch, cache-clearing and
 * model-update hooks. FetchDataTask caches a single fetch. Its first fetchData call stores the
 * listener and runs doFetchData, and the subclass must then call onFetchFinished, which keeps a
 * non-null list and notifies that listener. While a fetch is running or a list is cached, further
 * calls get an immediate update result of false; clear removes the cached Data from the model so
 * that the next call fetches again.
 */
package com.cybetec.services.data;

import com.cybetec.NewManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.MagPageViewContainer;

import java.util.List;

public abstract class BaseDataManager {
  protected Template mModel;

  public void setTemplateModel(final Template model) {
    mModel = model;
  }

  protected NewManager getManager() {
    return NewManager.getInstance();
  }

  protected MagPageViewContainer getUI() {
    return getManager().getTemplateUIContainer();
  }

  protected abstract List<Data> onTemplateModelUpdated();

  public abstract void fetchData(FetchRequest request, FetchListener listener);

  public abstract void clearCache();

  public abstract class FetchDataTask {
    private FetchListener mListener;
    private List<Data> mList;
    private boolean mIsFetching;

    public List<Data> getData() {
      return mList;
    }

    /**
     * The listener passed here is stored only when a fetch actually starts; otherwise it gets the
     * immediate result.
     */
    public void fetchData(final FetchListener listener) {
      if (mList == null && !mIsFetching) {
        mIsFetching = true;
        mListener = listener;
        doFetchData();
      } else if (listener != null) {
        listener.onFetchFinished(FetchResult.createUpdate(false));
      }
    }

    protected abstract void doFetchData();

    public void onFetchFinished(final List<Data> list) {
      // A null list leaves mList null and clears the fetching flag, so a later fetchData starts a
      // new fetch.
      mIsFetching = false;
      if (list != null) {
        mList = list;
        callback(true);
      } else {
        callback(false);
      }
    }

    private void callback(final boolean updated) {
      if (mListener != null) {
        mListener.onFetchFinished(FetchResult.createUpdate(updated));
      }
    }

    /**
     * Points each cached Data at the new model.
     */
    public void updateModel(final Template model) {
      if (mList != null) {
        for (final Data d : mList) {
          d.model = model;
        }
      }
    }

    public void clear() {
      // mModel is the enclosing manager's current Template.
      if (mList != null && mModel != null) {
        for (final Data d : mList) {
          mModel.removeExternalData(d);
        }
      }
      mList = null;
    }
  }
}
