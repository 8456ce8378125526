/*
 * Builds a GET request to the services search endpoint, tagged with the current template path. On
 * startSearch it downloads the response into the template file directory, parses it as XML and
 * hands the parser to the template model, which returns the matching article ids. The constructors
 * differ only in the query: a keyword search, a set of ids or a ready-made id string. getResult
 * stays null until a download succeeds and parsing completes without an exception.
 */
package com.cybetec.services.search;

import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.request.RequestGet;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerSearch {
  private static final String SERVER_URL = "%s/coreapp/searchdata";

  private RequestGet mRequest;
  private Set<String> mResultArticles;

  /**
   * Type is 1 for an exact phrase and 2 otherwise; null or empty collection and topic lists are
   * left out of the query, and a non-null searchType becomes the request suffix.
   */
  public ServerSearch(String keyword, boolean isExactPhrase, List<String> collections, List<String> topics, String searchType) {
    mRequest = new RequestGet(String.format(SERVER_URL, Config.getServicesURL()));
    mRequest.addParam("path", NewManager.getInstance().getTemplateUrl().getTemplateUrl());
    mRequest.addParam("term", keyword);

    mRequest.addParam("type", isExactPhrase ? 1 : 2);
    if ((collections != null) && (collections.size() > 0)) {
      mRequest.addParam("collection", collections);
    }
    if ((topics != null) && (topics.size() > 0)) {
      mRequest.addParam("exclude", topics);
    }
    if (searchType != null) {
      mRequest.setSuffix(searchType);
    }
  }

  /**
   * Appends a space after each id, so {a, b} yields "a b " in the set's iteration order.
   */
  public ServerSearch(Set<String> articleIds) {
    String ids = "";
    Iterator<String> articleIterator = articleIds.iterator();
    while (articleIterator.hasNext()) {
      ids += articleIterator.next() + " ";
    }
    mRequest = new RequestGet(String.format(SERVER_URL, Config.getServicesURL()));
    mRequest.addParam("path", NewManager.getInstance().getTemplateUrl().getTemplateUrl());
    mRequest.addParam("articleIds", ids);
    mRequest.addParam("type", 2);
  }

  public ServerSearch(String articleIds) {
    mRequest = new RequestGet(String.format(SERVER_URL, Config.getServicesURL()));
    mRequest.addParam("path", NewManager.getInstance().getTemplateUrl().getTemplateUrl());
    mRequest.addParam("articleIds", articleIds);
    mRequest.addParam("type", 2);
  }

  public Set<String> getResult() {
    return mResultArticles;
  }

  public void startSearch() {
    HttpDownloadClient httpClient = new HttpDownloadClient();
    httpClient.setCredentials("duser", "YOUR_PASSWORD");
    httpClient.setUrl(mRequest.getURL());
    httpClient.setPath(NewManager.getInstance().getTemplateFileDir());
    DownloadResult res = httpClient.downloadArchive();
    httpClient.destroy();

    // A failed download or a missing file leaves mResultArticles as it was; a parse error is
    // printed and also leaves it unchanged, and the stream, once opened, is closed in finally.
    if (res.success && (res.file != null)) {
      FileInputStream in = null;
      try {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        in = new FileInputStream(res.file);
        xpp.setInput(in, null);
        mResultArticles = NewManager.getInstance().getTemplateModel().addSearchData(xpp);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
