/*
 * A static registry of data managers, plug-ins and external data that share the current Template.
 * Managers are created lazily by type under a lock and given the current model. Plug-ins are
 * created by reflection from a class name and cached by lower-cased name. updateEditionModel
 * passes a new Template to every manager and plug-in and gathers the Data they return, plus any
 * data added through addExternalData. Plug-in events are passed on to each registered plug-in, and
 * fetch requests go to a FetchTaskRunner.
 */
package com.cybetec.services.data;

import com.cybetec.BuildFlavor;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.comment.CommentsManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.fetch.FetchTaskRunner;
import com.cybetec.services.data.taboola.TaboolaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalManagers {
  /**
   * Type ids that key sManagers and select the class in create.
   */
  public static final int OUTBRAIN = 0;
  public static final int COMMENTS = 1;
  public static final int CHARLTON = 2;
  public static final int EXTERNAL_COLLECTIONS = 3;
  public static final int KIDS_TV = 4;
  public static final int HOP = 5;
  public static final int DO_GOOD = 6;
  public static final int TABOOLA = 7;
  public static final int ADS = 8;
  public static final int LIVE_TIME = 9;
  public static final int AIR_DOCTOR = 10;

  // guards manager lookup and creation from front-end and background threads
  private static final Object sSyncObject = new Object();

  /**
   * Synthetic article ids count up from here: the first call returns "-10000000" and the next
   * "-9999999".
   */
  private static int sArticleIdCounter = -10000000;

  private static Template sModel;
  private static Map<String, GMPlugIn> sPlugins = Collections.synchronizedMap(new ConcurrentHashMap<String, GMPlugIn>());
  /**
   * Read and written only while holding sSyncObject.
   */
  private static Map<Integer, BaseDataManager> sManagers = new HashMap<Integer, BaseDataManager>();
  /**
   * Data added through addExternalData; it is appended to every updateEditionModel result.
   */
  private static List<Data> sDataList = new ArrayList<Data>();

  public static String getNextArticleId() {
    return String.valueOf(sArticleIdCounter++);
  }

  public static void reset() {
    synchronized (sSyncObject) {
      sManagers.clear();
    }
    sDataList.clear();
    sArticleIdCounter = -10000000;
    sPlugins.clear();
    // After the clear, the SPORT_1 build flavor gets its Charlton link plug-in back at once, built
    // against the current sModel.
    if (BuildFlavor.SPORT_1.isCurrent()) {
      createPlugIn(GMPlugInCharltonLink.class.getSimpleName());
    }
  }

  public static <T extends BaseDataManager> T get(final int type) {
    return get(type, true);
  }

  /**
   * With create false, an absent manager gives null. An unknown type gives null and caches
   * nothing, so each call tries again. The unchecked cast fails at the caller if T does not match
   * the stored manager.
   */
  public static <T extends BaseDataManager> T get(final int type, final boolean create) {
    synchronized (sSyncObject) {
      BaseDataManager manager = sManagers.get(type);
      if (manager == null && create) {
        manager = create(type);
        if (manager != null) {
          manager.setTemplateModel(sModel);
          sManagers.put(type, manager);
        }
      }
      return (T) manager;
    }
  }

  /**
   * Builds a new manager without caching it or setting its model; get does both.
   */
  public static <T extends BaseDataManager> T create(final int type) {
    final BaseDataManager manager;
    switch (type) {
      case OUTBRAIN: manager = new OutbrainManager(); break;
      case TABOOLA: manager = new TaboolaManager(); break;
      case COMMENTS: manager = new CommentsManager(); break;
      case CHARLTON: manager = new CharltonManager(); break;
      case EXTERNAL_COLLECTIONS: manager = new ExternalCollectionsManager(); break;
      case KIDS_TV: manager = new KidsTVManager(); break;
      case HOP: manager = new HopManager(); break;
      case DO_GOOD: manager = new DoGoodManager(); break;
      case ADS: manager = new AdsManager(); break;
      case LIVE_TIME: manager = new LiveTimeManager(); break;
      case AIR_DOCTOR: manager = new AirDoctorManager(); break;
      default: manager = null; break;
    }
    return (T) manager;
  }

  public static List<Data> updateEditionModel(final Template model) {
    final List<BaseDataManager> managers;
    synchronized (sSyncObject) {
      // The model is set under the lock, so managers created later by get receive it; the hooks
      // then run on a snapshot outside the lock.
      sModel = model;
      managers = new ArrayList<BaseDataManager>(sManagers.values());
    }
    final List<Data> data = new ArrayList<Data>();
    for (final BaseDataManager m : managers) {
      m.setTemplateModel(model);
      final List<Data> list = m.onTemplateModelUpdated();
      if (list != null) {
        data.addAll(list);
      }
    }
    for (final GMPlugIn p : sPlugins.values()) {
      p.onTemplateUpdated(model);
    }
    // Manager data comes first, followed by data added through addExternalData.
    data.addAll(sDataList);
    return data;
  }

  public static void fetchData(final List<FetchRequest> requests, final FetchListener listener) {
    new FetchTaskRunner(requests, listener);
  }

  public static void fetchData(final FetchRequest request, final FetchListener listener) {
    final List<FetchRequest> list = new ArrayList<FetchRequest>();
    list.add(request);
    new FetchTaskRunner(list, listener);
  }

  public static void addExternalData(final ExternalData data) {
    sDataList.add(data);
    // sModel must already be set by updateEditionModel.
    sModel.addExternalData(data);
  }

  public static void removeExternalData(final ExternalData data) {
    // Removes the data only from the list, not from the model; it is dropped from later
    // updateEditionModel results.
    sDataList.remove(data);
  }

  public static GMPlugIn createPlugIn(final String name) {
    GMPlugIn plugIn = null;
    if (name != null) {
      // Plug-ins are cached by their lower-cased name, but the class is looked up by the name
      // exactly as given, in com.cybetec.plugin.
      plugIn = sPlugins.get(name.toLowerCase());
      if (plugIn == null) {
        try {
          final Class cls = Class.forName("com.cybetec.plugin." + name);
          if (cls != null) {
            plugIn = (GMPlugIn) cls.getConstructor().newInstance();
          } else {
            return plugIn;
          }
        } catch (final Exception e) {
          // plugIn already set to null
          return plugIn;
        }
        // If onTemplateUpdated throws, the new instance is still returned but is not cached, so
        // the next call builds another one.
        try {
          plugIn.onTemplateUpdated(sModel);
          sPlugins.put(name.toLowerCase(), plugIn);
        } catch (final Exception e) {
        }
      }
    }
    return plugIn;
  }

  public static <T extends GMPlugIn> T getPlugIn(final Class<T> clazz) {
    return getPlugIn(clazz, false);
  }

  /**
   * Without create, only the cache is checked, under the lower-cased simple class name.
   */
  public static <T extends GMPlugIn> T getPlugIn(final Class<T> clazz, final boolean create) {
    final String name = clazz.getSimpleName();
    final GMPlugIn plugIn;
    if (create) {
      plugIn = createPlugIn(name);
    } else {
      plugIn = sPlugins.get(name.toLowerCase());
    }
    return plugIn == null ? null : (T) plugIn;
  }

  // returns the first registered plug-in that handles remote video
  public static GMPlugIn getRemoteVideoPlugin() {
    for (final GMPlugIn p : sPlugins.values()) {
      if (p.isRemoteVideoPlugin()) {
        return p;
      }
    }
    return null;
  }

  // methods to wrap plug-in calls
  public static boolean parsePluginUrlString(final String urlString) {
    boolean res = false;
    for (final GMPlugIn p : sPlugins.values()) {
      // The non-short-circuit OR lets every plug-in see the URL; the result is true if any of them
      // handled it.
      res |= p.parseUrl(urlString);
    }
    return res;
  }

  public static String getPluginTagValue(final Data data, final int tagId) {
    // The first non-null value wins; ConcurrentHashMap defines no iteration order, so which
    // plug-in wins is not fixed when several answer.
    for (final GMPlugIn p : sPlugins.values()) {
      final String value = p.getValue(data, tagId);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  public static void onApplicationOpen(final boolean isNewVersion, final String currentEditionFile) {
    for (final GMPlugIn p : sPlugins.values()) {
      p.onApplicationOpen(isNewVersion, currentEditionFile);
    }
  }

  public static void onApplicationClose() {
    for (final GMPlugIn p : sPlugins.values()) {
      p.onApplicationClose();
    }
  }

  public static void onPortalLoginChange() {
    for (final GMPlugIn p : sPlugins.values()) {
      p.onPortalLoginChange();
    }
  }

  public static void onCheckBoxChange(final FieldCheckBox cb) {
    for (final GMPlugIn p : sPlugins.values()) {
      p.checkBoxChanged(cb);
    }
  }

  public static void onClick(final TouchNode touch) {
    for (final GMPlugIn p : sPlugins.values()) {
      p.onClick(touch);
    }
  }

  private ExternalManagers() {}
}
