/*
 * Downloads article collections as XML into the template file directory and parses them into the
 * Template model. fetchData and loadMoreArticles each cancel the running CollectionsLoader before
 * starting a new one. A CollectionsLoader runs one or more CollectionPartLoaders. Each part loader
 * downloads with an etag, falls back to a saved file when the download fails, then parses on a
 * background thread and sets update and error flags. The loader merges these flags into one result
 * for its FetchListener: an error is reported ahead of an update, and a cancelled loader sends
 * only a cancel result.
 */
package com.cybetec.services.data;

import com.cybetec.NewManager;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Data;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.EtagCache;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExternalCollectionsManager extends BaseDataManager {
  private CollectionsLoader mLoader;

  public static int FETCH_COLLECTIONS = 0;

  @Override
  public void fetchData(final FetchRequest request, final FetchListener listener) {
    if (request.methodId == FETCH_COLLECTIONS) {
      cancelDownloading();
      mLoader = new CollectionsLoader();
      // A String argument loads that collection's next part; otherwise args[0] is a Map from
      // collection name to a flag, where true requests the whole collection.
      if (request.args[0] instanceof String) {
        mLoader.loadMoreArticlesFromStart((String) request.args[0], listener);
      } else {
        mLoader.loadMoreArticles((Map<String, Boolean>) request.args[0], listener);
      }
    }
  }

  @Override
  protected List<Data> onTemplateModelUpdated() {
    // Changing the model cancels the running loader, so its listener gets a cancel result; no Data
    // is returned.
    cancelDownloading();
    return null;
  }

  public void loadMoreArticles(final String cn, final boolean keepOld, final FetchListener listener) {
    cancelDownloading();
    mLoader = new CollectionsLoader();
    // keepOld selects the next part from the start; otherwise the previous part is loaded from the
    // end.
    if (keepOld) {
      mLoader.loadMoreArticlesFromStart(cn, listener);
    } else {
      mLoader.loadMoreArticlesFromEnd(cn, listener);
    }
  }

  public void cancelDownloading() {
    if (mLoader != null) {
      final CollectionsLoader ld = mLoader;
      mLoader = null;
      ld.cancel();
    }
  }

  @Override
  public void clearCache() {}

  private class CollectionsLoader {
    private FetchListener mListener;
    private int mCounter;
    private boolean mIsCanceled;
    private boolean mWasCollectionAdded;
    private boolean mWasError;

    void loadMoreArticles(final Map<String, Boolean> map, final FetchListener listener) {
      mListener = listener;
      // Each part loader's completion decrements this count, and the combined result is sent when
      // it reaches zero.
      mCounter = map.size();
      for (final Map.Entry<String, Boolean> entry : map.entrySet()) {
        final String cn = entry.getKey();
        final CollectionPartLoader collectionLoader = new CollectionPartLoader();
        // Integer.MAX_VALUE tells the part loader to fetch the whole collection rather than a
        // numbered part.
        collectionLoader.load(cn, entry.getValue() ? Integer.MAX_VALUE
          : mModel.getNextCollectionPart(cn), new CompleteListener() {
            @Override
            public void complete() {
              // Unlike the single-collection paths, a part counts as added here only if it parsed
              // at least one article, because a parsed file always reports update as true.
              if (collectionLoader.update && collectionLoader.count > 0) {
                mWasCollectionAdded = true;
              }
              if (collectionLoader.error) {
                mWasError = true;
              }
              --mCounter;
              if (mCounter == 0) {
                onFinished();
              }
            }
          });
      }
    }

    void loadMoreArticlesFromStart(final String cn, final FetchListener listener) {
      mListener = listener;
      final CollectionPartLoader collectionLoader = new CollectionPartLoader();
      collectionLoader.load(cn, mModel.getNextCollectionPart(cn), new CompleteListener() {
        @Override
        public void complete() {
          if (collectionLoader.update) {
            mWasCollectionAdded = true;
          }
          if (collectionLoader.error) {
            mWasError = true;
          }
          onFinished();
        }
      });
    }

    void loadMoreArticlesFromEnd(final String cn, final FetchListener listener) {
      mListener = listener;
      final CollectionPartLoader collectionLoader = new CollectionPartLoader();
      final int part = mModel.getPrevCollectionPart(cn);
      collectionLoader.load(cn, part, new CompleteListener() {
        @Override
        public void complete() {
          // When the part just loaded was 0 and it updated, the model is asked for the previous
          // part again. A result of -1 finishes with an addition. Any other number, say 3, loads
          // part 3 as well before finishing, so loading from the end can add two parts in one
          // call.
          if (part == 0) {
            if (collectionLoader.update) {
              final int partPrev = mModel.getPrevCollectionPart(cn);
              if (partPrev == -1) {
                mWasCollectionAdded = true;
                onFinished();
              } else {
                final CollectionPartLoader pl = new CollectionPartLoader();
                pl.load(cn, partPrev, new CompleteListener() {
                  @Override
                  public void complete() {
                    if (pl.update) {
                      mWasCollectionAdded = true;
                    }
                    if (pl.error) {
                      mWasError = true;
                    }
                    onFinished();
                  }
                });
              }
            } else {
              if (collectionLoader.error) {
                mWasError = true;
              }
              onFinished();
            }
          } else {
            if (collectionLoader.update) {
              mWasCollectionAdded = true;
            }
            if (collectionLoader.error) {
              mWasError = true;
            }
            onFinished();
          }
        }
      });
    }

    /**
     * Once cancelled, a loader reports nothing more, since cancel has already sent its result.
     */
    private void onFinished() {
      if (mIsCanceled) {
        return;
      }
      mLoader = null;
      if (mListener != this) {
        // An error in any part outranks additions from the other parts.
        if (mWasError) {
          mListener.onFetchFinished(FetchResult.createError());
        } else {
          mListener.onFetchFinished(FetchResult.createUpdate(mWasCollectionAdded));
        }
      }
    }

    void cancel() {
      mIsCanceled = true;
      mLoader = null;
      if (mListener != this) {
        mListener.onFetchFinished(FetchResult.createCancel());
      }
    }

    private class CollectionPartLoader {
      CompleteListener listener;
      int count;
      boolean update;
      boolean error;

      void load(final String cn, final int part, final CompleteListener l) {
        listener = l;
        // A negative part skips the download and completes with neither an update nor an error.
        if (part >= 0) {
          final TemplateUrl templateUrl = NewManager.getInstance().getTemplateUrl();
          final String dir = NewManager.getInstance().getTemplateFileDir();
          final EtagCache etagCache = NewManager.getInstance().getTemplateEtagCache();
          // The hash of the lower-cased name keys the URL, file and etag, so names that differ
          // only in case share them.
          final String md5 = StringUtils.md5(cn.toLowerCase());
          final String etagKey;
          final String url;
          final String fileName;
          // A whole-collection request uses URL, file and etag key without a part suffix; part 2
          // instead uses etag key md5-2 and file collection-md5-2.xml.
          if (part == Integer.MAX_VALUE) {
            etagKey = md5;
            url = templateUrl.getCollectionUrl(md5);
            fileName = "collection-" + md5 + ".xml";
          } else {
            etagKey = md5 + "-" + part;
            url = templateUrl.getCollectionUrl(md5, part);
            fileName = "collection-" + md5 + "-" + part + ".xml";
          }
          final File file = new File(dir, fileName);
          LogSystem.d("Fetch collection " + cn + " (" + md5 + "), part " + part);
          final HttpDownloadClient client = new HttpDownloadClient();
          client.setUrl(url);
          client.setPath(dir);
          client.setEtag(etagCache.getEtagInfo(etagKey));
          new HttpDownloadClientTask(client).start(new HttpDownloadTaskListener() {
              @Override
              public void onDownloadFinished(final DownloadResult result) {
                if (result.success) {
                  // The etag is stored only when the content changed and the server sent one, so
                  // the next request can be conditional.
                  if (result.changed && result.etag != null) {
                    etagCache.putEtagInfo(etagKey, result.etag);
                  }
                  CollectionPartLoader.this.onCollectionLoaded(cn, part, file);
                } else {
                  // A failed download still parses a file saved by an earlier download, and that
                  // counts as a success.
                  if (file.exists()) {
                    CollectionPartLoader.this.onCollectionLoaded(cn, part, file);
                  } else {
                    // error code -1 marks a failed download
                    CollectionPartLoader.this.onFinished(false, result.errorCode == -1);
                  }
                }
              }
            });
        } else {
          onFinished(false, false);
        }
      }

      private void onFinished(final boolean u, final boolean e) {
        update = u;
        error = e;
        if (listener != null) {
          listener.complete();
        }
      }

      /**
       * Parsing runs on a BackgroundThread that sets count. Its completion always reports update
       * as true and error as false, whatever count ends up as.
       */
      private void onCollectionLoaded(final String cn, final int part, final File file) {
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
              FileInputStream in = null;
              try {
                final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                in = new FileInputStream(file);
                parser.setInput(in, null);
                count = mModel.addCollectionsData(parser, cn, part);
                LogSystem.d("Collection " + cn + " is fetched" + " with " + count + " articles");
              } catch (final Exception e) {
                e.printStackTrace();
              } finally {
                if (in != null) {
                  try {
                    in.close();
                  } catch (final IOException ignored) {
                  }
                }
              }
            }
          }, new CompleteListener() {
            @Override
            public void complete() {
              onFinished(true, false);
            }
          }).start(true);
      }
    }
  }
}
