package com.cybetec.services.data;

import com.cybetec.model.data.Data;
import com.cybetec.services.data.fetch.FetchRequest;

import java.util.List;

/**
 * External data manager of its ExternalManagers type. The app asks it for no fetch method, so it
 * holds no data of its own: every fetch ends at once with no update.
 */
public class KidsTVManager extends BaseDataManager {

  @Override
  protected List<Data> onTemplateModelUpdated() {
    return null;
  }

  @Override
  public void fetchData(final FetchRequest request, final FetchListener listener) {
    if (listener != null) {
      listener.onFetchFinished(FetchResult.createUpdate(false));
    }
  }

  @Override
  public void clearCache() {
    // nothing is held
  }
}
