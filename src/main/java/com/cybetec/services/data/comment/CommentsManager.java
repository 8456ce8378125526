package com.cybetec.services.data.comment;

import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comments of articles from the portal: the list of an article's comments (tags 3 name, 12 text,
 * 8 date) and their count (tag 3), each kept per article id until the cache is cleared. A new
 * comment is sent with the text of the notes field.
 */
public class CommentsManager extends BaseDataManager {
  public static final int FETCH_COMMENTS = 0;
  public static final int FETCH_COMMENTS_COUNT = 1;

  /** The article's base id and load id, remembered for the fetch keyed by the article id. */
  private final Map<String, String[]> mKeys = new HashMap<String, String[]>();
  private final Map<String, List<Data>> mComments = new HashMap<String, List<Data>>();
  private final Map<String, List<Data>> mCounts = new HashMap<String, List<Data>>();

  /**
   * Null until fetched.
   */
  public List<Data> getComments(final String articleId, final String baseId, final String loadId) {
    mKeys.put(articleId, new String[] {baseId, loadId});
    return mComments.get(articleId);
  }

  public List<Data> getCommentsCount(final String articleId, final String baseId) {
    if (!mKeys.containsKey(articleId)) {
      mKeys.put(articleId, new String[] {baseId, null});
    }
    return mCounts.get(articleId);
  }

  @Override
  protected List<Data> onTemplateModelUpdated() {
    final List<Data> all = new ArrayList<Data>();
    for (final List<Data> list : mComments.values()) {
      all.addAll(list);
    }
    for (final List<Data> list : mCounts.values()) {
      all.addAll(list);
    }
    return all;
  }

  @Override
  public void fetchData(final FetchRequest request, final FetchListener listener) {
    final String articleId = request.getStringArg(0);
    final String[] keys = articleId != null ? mKeys.get(articleId) : null;
    if (keys == null) {
      listener.onFetchFinished(FetchResult.createError());
      return;
    }
    final boolean count = request.methodId == FETCH_COMMENTS_COUNT;
    final RequestGet get = Portal.getInstance().getIndexRequest(
        count ? Portal.ACTION_GET_COMMENTS_COUNT : Portal.ACTION_GET_COMMENTS);
    get.addParam("article_id", keys[0]);
    if (keys[1] != null) {
      get.addParam("load_id", keys[1]);
    }
    new HttpClientTask(get).start(new HttpContentListener() {
      @Override
      public void onHttpTaskSuccess(final String content) {
        try {
          final List<Data> list = count ? parseCount(new JSONObject(content)) : parseComments(new JSONArray(content));
          for (final Data d : list) {
            mModel.addExternalData((ExternalData) d);
          }
          // a list fetched before (two fetches of one article) leaves the template
          drop((count ? mCounts : mComments).put(articleId, list));
          listener.onFetchFinished(FetchResult.createUpdate(true));
        } catch (final Exception e) {
          e.printStackTrace();
          listener.onFetchFinished(FetchResult.createError());
        }
      }

      @Override
      public void onHttpTaskFailure(final int statusCode, final String errorMessage) {
        listener.onFetchFinished(FetchResult.createError());
      }
    });
  }

  private List<Data> parseComments(final JSONArray json) throws Exception {
    final List<Data> list = new ArrayList<Data>();
    for (int i = 0; i < json.length(); i++) {
      final JSONObject comment = json.getJSONObject(i);
      list.add(new ExternalData(ExternalManagers.getNextArticleId()) {
        @Override
        protected String getExternalTagData(final int tag) {
          switch (tag) {
            case 3: return ParseUtils.optString(comment, "name");
            case 12: return ParseUtils.optString(comment, "comment");
            case 8: return ParseUtils.optString(comment, "date");
          }
          return null;
        }
      });
    }
    return list;
  }

  private List<Data> parseCount(final JSONObject json) {
    final String count = String.valueOf(json.optInt("count"));
    final List<Data> list = new ArrayList<Data>();
    list.add(new ExternalData(ExternalManagers.getNextArticleId()) {
      @Override
      protected String getExternalTagData(final int tag) {
        return tag == 3 ? count : null;
      }
    });
    return list;
  }

  /**
   * Sends the notes field as a comment on the article baseId; the parameter names the comment's
   * thread. On success the article's comments and count are fetched anew.
   */
  public void createComment(final String articleId, final String baseId, final String loadId, final String thread) {
    final FieldCommon field = FieldManager.getInstance().getCommonField(FieldName.NOTES);
    final String text = field.getString();
    if (text == null || text.trim().isEmpty()) {
      getUI().openMessageBox(AppMessage.COMMENT_MISSING, null);
      return;
    }
    final RequestGet get = Portal.getInstance().getIndexRequest(Portal.ACTION_INSERT_COMMENT);
    get.addParam("article_id", baseId);
    get.addParam("load_id", loadId);
    get.addParam("thread", thread);
    get.addParam("subscriber_id", Portal.getInstance().getSubscriberId());
    get.addParam("comment", text);
    NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
    new HttpClientTask(get).start(new HttpContentListener() {
      @Override
      public void onHttpTaskSuccess(final String content) {
        NewManager.getInstance().closeWaitingDialog();
        field.clear();
        drop(mComments.remove(articleId));
        drop(mCounts.remove(articleId));
        getUI().openMessageBox(AppMessage.COMMENT_ADDED, null);
        getUI().refreshAll();
      }

      @Override
      public void onHttpTaskFailure(final int statusCode, final String errorMessage) {
        NewManager.getInstance().closeWaitingDialog();
        getUI().openMessageBox(AppMessage.COMMENT_ERROR, null);
      }
    });
  }

  private void drop(final List<Data> list) {
    if (list != null && mModel != null) {
      for (final Data d : list) {
        mModel.removeExternalData(d);
      }
    }
  }

  @Override
  public void clearCache() {
    for (final List<Data> list : mComments.values()) {
      drop(list);
    }
    for (final List<Data> list : mCounts.values()) {
      drop(list);
    }
    mComments.clear();
    mCounts.clear();
  }
}
