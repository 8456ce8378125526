package com.cybetec.services.data.taboola;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recommendations for an article from the recommendations service, kept per article until
 * cleared. The session id the service returns is stored in the session field for the next call.
 */
public class TaboolaManager extends BaseDataManager {
  public static final int FETCH_RECOMMENDATIONS = 0;

  private static final String URL = "https://api.taboola.com/1.2/json/YOUR_TABOOLA_PUBLISHER/recommendations.get";

  private final Map<String, List<Data>> mRecommendations = new HashMap<String, List<Data>>();
  private final Map<String, String> mSessions = new HashMap<String, String>();

  /**
   * Null until the article's recommendations are fetched; the session is kept for that fetch.
   */
  public List<Data> getRecommendations(final String articleId, final String sessionId) {
    mSessions.put(articleId, sessionId);
    return mRecommendations.get(articleId);
  }

  public void clearRecommendations(final String articleId) {
    final List<Data> list = mRecommendations.remove(articleId);
    if (list != null && mModel != null) {
      for (final Data d : list) {
        mModel.removeExternalData(d);
      }
    }
  }

  @Override
  protected List<Data> onTemplateModelUpdated() {
    final List<Data> all = new ArrayList<Data>();
    for (final List<Data> list : mRecommendations.values()) {
      all.addAll(list);
    }
    return all;
  }

  @Override
  public void fetchData(final FetchRequest request, final FetchListener listener) {
    final String articleId = request.getStringArg(0);
    if (request.methodId != FETCH_RECOMMENDATIONS || articleId == null) {
      listener.onFetchFinished(FetchResult.createError());
      return;
    }
    final RequestGet get = new RequestGet(URL);
    get.addParam("app.type", "mobile");
    get.addParam("app.apikey", "YOUR_TABOOLA_API_KEY");
    get.addParam("rec.count", "6");
    get.addParam("source.type", "text");
    get.addParam("source.id", articleId);
    get.addParam("user.session", mSessions.get(articleId));
    get.addParam("app.device", DeviceUtils.sDeviceId);
    new HttpClientTask(get).start(new HttpContentListener() {
      @Override
      public void onHttpTaskSuccess(final String content) {
        try {
          final JSONObject json = new JSONObject(content);
          final String session = ParseUtils.optString(json, "session");
          if (session != null) {
            FieldManager.getInstance().getCommonField(FieldName.SESSION_ID).setValue(session);
          }
          final JSONArray items = json.optJSONArray("list");
          final List<Data> list = new ArrayList<Data>();
          for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            final TaboolaData data = new TaboolaData(ExternalManagers.getNextArticleId(),
                ParseUtils.optString(item, "id"), item);
            mModel.addExternalData(data);
            list.add(data);
          }
          // a list fetched before (two fetches of one article) leaves the template
          clearRecommendations(articleId);
          mRecommendations.put(articleId, list);
          listener.onFetchFinished(FetchResult.createUpdate(true));
        } catch (final Exception e) {
          LogSystem.e("TaboolaManager: " + e);
          listener.onFetchFinished(FetchResult.createError());
        }
      }

      @Override
      public void onHttpTaskFailure(final int statusCode, final String errorMessage) {
        listener.onFetchFinished(FetchResult.createError());
      }
    });
  }

  @Override
  public void clearCache() {
    for (final String articleId : new ArrayList<String>(mRecommendations.keySet())) {
      clearRecommendations(articleId);
    }
  }
}
