/*
 * Loads content for a sports service over HTTP and turns each result into ExternalData entries
 * registered in the shared model: channels, packages for sale, an FAQ tree, pay-per-view games and
 * signed live video stream URLs. Each kind is a FetchDataTask subclass. Its doFetchData starts a
 * request, and its callback builds the entries and reports them through onFetchFinished, or
 * reports null when the result is missing or cannot be parsed. fetchData routes a FetchRequest to
 * one task by its methodId, and the get methods return whatever each task has cached. Pay-per-view
 * entries share the live video map with the live video tasks, so a game's stream URL appears once
 * that video's fetch finishes, and entry tag values are read lazily from the captured JSON on
 * every call.
 */
package com.cybetec.services.data;

import android.net.Uri;
import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.client.HttpXmlListener;
import com.cybetec.network.client.HttpXmlParseInterface;
import com.cybetec.network.client.HttpXmlTask;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.uri.UriUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CharltonManager extends BaseDataManager {
	/**
	 * Method ids compared with FetchRequest.methodId in fetchData; FETCH_LIVE and FETCH_PPV also
	 * read string arguments from the request.
	 */
	public static int FETCH_CHANNELS	= 0;
	public static int FETCH_LIVE		= 1;
	public static int FETCH_PURCHASES	= 2;
	public static int FETCH_FAQ			= 3;
	public static int FETCH_PPV			= 4;
	
	public static interface FetchVideoListener {
		public void onFinished(String videoId);
	}
	/**
	 * Live video tasks keyed by the video id passed to getLiveVideo; entries are created only
	 * there, so a FETCH_LIVE request for an id never passed to getLiveVideo finds nothing.
	 */
	private Map<String, CharltonLiveVideo> mLiveVideos = new HashMap<String, CharltonLiveVideo>();
	private FetchDataTask mChannels = new CharltonChannels();
	private FetchDataTask mPurchases = new CharltonPurchases();
	private CharltonFAQ mFAQ = new CharltonFAQ();
	private CharltonPPV mPPV = new CharltonPPV();
	
	CharltonManager() {
	}
	
	@Override
	public void clearCache() {
		// Clears each live video task before dropping the map, then resets the channel, purchase
		// and FAQ caches.
		for (CharltonLiveVideo liveVideo : mLiveVideos.values())
			liveVideo.clear();
		mLiveVideos.clear();
		mChannels.clear();
		mPurchases.clear();
		mFAQ.clear();
	}
	
	@Override
	protected List<Data> onTemplateModelUpdated() {
		List<Data> refreshedData = new ArrayList<Data>();
		if (mChannels.getData() != null)
			refreshedData.addAll(mChannels.getData());
		if (mPurchases.getData() != null)
			refreshedData.addAll(mPurchases.getData());
		for (CharltonLiveVideo liveVideo : mLiveVideos.values()) {
			if (liveVideo.getData() != null)
				refreshedData.addAll(liveVideo.getData());
		}
		if (mFAQ.getData() != null)
			refreshedData.addAll(mFAQ.getData());
		mPPV.clear();
		return refreshedData;
	}

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		// An unknown methodId, or a FETCH_LIVE id with no cached task, returns without calling the
		// listener.
		if(request.methodId == FETCH_CHANNELS)
			mChannels.fetchData(listener);
		else if(request.methodId == FETCH_LIVE){
			CharltonLiveVideo video = mLiveVideos.get(request.getStringArg(0));
			if(video != null)
				video.fetchData(listener);
		}
		else if(request.methodId == FETCH_PURCHASES)
			mPurchases.fetchData(listener);
		else if(request.methodId == FETCH_FAQ)
			mFAQ.fetchData(listener);
		else if(request.methodId == FETCH_PPV) {
			// Argument 0 is the games URL and argument 1 the image URL format pattern used by
			// parseImage; both must be set before fetching because doFetchData reads mUrl.
			mPPV.setUrl(request.getStringArg(0), request.getStringArg(1));
			mPPV.fetchData(listener);
		}
	}
	
	public List<Data> getChannels() {
		return mChannels.getData();
	}
	
	public List<Data> getLiveVideo(String brightcoveId) {
		// Creates and caches a task on first use without starting it, so the result is whatever
		// that task holds, which may be null until a fetch completes.
		CharltonLiveVideo liveVideo = mLiveVideos.get(brightcoveId);
		if (liveVideo == null) {
			liveVideo = new CharltonLiveVideo(brightcoveId);
			mLiveVideos.put(brightcoveId, liveVideo);
		}
		return liveVideo.getData();
	}
	
	public List<Data> getPurchases() {
		return mPurchases.getData();
	}
	
	public List<Data> getFAQ(String parentId) {
		// A null parentId asks for the top-level FAQ items; see FAQItem.findChildren.
		return mFAQ.getData(parentId);
	}
	
	public List<Data> getPPV(String parentId) {
		return mPPV.getData(parentId);
	}
	
	public void forgotPassword(final String userEmail) {
		// Shows a dimmed waiting dialog that each callback closes before showing its result
		// message.
		NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
		// Forms one JSON member, for example "userEmail":"x", which sendCharltonRequest appends
		// after the context object.
		String params = "\"userEmail\":" + JSONObject.quote(userEmail);
		sendCharltonRequest("http://api.example/DeviceService/v5/DeviceAPI.asmx/SendForgotPasswordEmail", params, new HttpContentListener() {
			
			@Override
			public void onHttpTaskSuccess(String content) {
				getManager().closeWaitingDialog();
				try {
					JSONObject json = new JSONObject(content);
					// Only a true "d" field counts as success; a false or missing field, or a
					// parse error, falls through to the error message.
					if (json.optBoolean("d")) {
						getUI().closeDialogs(true);
						getUI().openMessageBox(AppMessage.PASSWORD_SENT, null);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getUI().openMessageBox(AppMessage.PASSWORD_ERROR, null);
			}
			
			@Override
			public void onHttpTaskFailure(int statusCode, String errorMessage) {
				getManager().closeWaitingDialog();
				getUI().openMessageBox(AppMessage.PLUGIN_MESSAGE, null);
			}
		});
	}
	
	/**
	 * Posts a JSON object that starts with a context object holding the device id, session field
	 * and language, followed by the optional extra members. With params null the body is just
	 * {"context":{...}}, so params must be bare members without surrounding braces.
	 */
	private void sendCharltonRequest(String requestUrl, String params, HttpContentListener listener) {
		RequestPost request = new RequestPost(requestUrl);
		StringBuilder body = new StringBuilder();
		body.append("{");
		String context = String.format(
				"\"context\":{\"DeviceType\":\"Android\",\"SerialNumber\":\"%1$s\",\"AuthToken\":\"%2$s\",\"CultureName\":\"%3$s\"}"
				, DeviceUtils.sDeviceId, FieldManager.getInstance().getCommonField(FieldName.SID).getString(), DeviceUtils.getLanguage());
		body.append(context);
		if (params != null)
			body.append(",").append(params);
		body.append("}");
		request.setBody(body.toString());		
		HttpClientTask task = new HttpClientTask(request);
		task.start(listener);
	}
	
	/**
	 * Fetches one video record by id and produces at most one entry, whose tag 1000 is a signed
	 * stream URL.
	 */
	class CharltonLiveVideo extends FetchDataTask implements HttpContentListener {
		private String mCustom;
		CharltonLiveVideo(String custom) {
			mCustom = custom;
		}
		@Override
		protected void doFetchData() {
			// Doubled percent signs come out of String.format as single ones, while %1$s receives
			// the video id.
			String storeUrl = "https://api.brightcove.com/services/library?video_fields=renditions%%2CFLVFullLength%%2CvideoStillURL%%2Cname%%2CshortDescription%%2CreferenceId%%2Cid%%2CaccountId%%2CcustomFields%%2CFLVURL%%2CcuePoints%%2CHLSURL&media_delivery=HTTP&command=find_video_by_id&video_id=%1$s&token=YOUR_BRIGHTCOVE_READ_TOKEN";
			String requestUrl = String.format(storeUrl, mCustom);
			RequestPost request = new RequestPost(requestUrl);
			HttpClientTask task = new HttpClientTask(request);
			task.start(this);
		}
		@Override
		public void onHttpTaskSuccess(String content) {
			try {
				JSONObject json = new JSONObject(content);
				// Prefers the HLS URL, then the FLV URL, and treats both a missing value and the
				// text null as absent.
				String videoUrl = ParseUtils.optString(json, "HLSURL");
				if (videoUrl == null || videoUrl.equalsIgnoreCase("null")) {
					videoUrl = ParseUtils.optString(json, "FLVURL");
					if (videoUrl == null || videoUrl.equalsIgnoreCase("null")) {
						// Fall back to the rendition with the lowest non-zero encoding rate
						JSONArray renditions = json.getJSONArray("renditions");
						videoUrl = null;
						// Example: renditions with rates 0, 800 and 400 skip the zero, take 800 as
						// the first candidate, then replace it with 400 because it is lower.
						int encodingRate = 0;
						for (int i = 0; i < renditions.length(); i++) {
							JSONObject rendition = renditions.getJSONObject(i);
							int currentRate = rendition.optInt("encodingRate");
							if (currentRate != 0 && (videoUrl == null || currentRate < encodingRate)) {
								videoUrl = ParseUtils.optString(rendition, "url");
								if (videoUrl != null) {
									encodingRate = currentRate;
								}
							}
						}
					}
				}
				List<Data> data = new ArrayList<Data>();
				if (videoUrl != null) {
				    String key = "YOUR_HMAC_KEY"; // secret key
				    
					byte[] keyBytes = key.getBytes();           
				    SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
				    
				    Mac mac = Mac.getInstance("HmacSHA1");
				    mac.init(signingKey);
				    
				    // The token is an HMAC-SHA1 of the path and query, appended as a query parameter
				    Uri videoUri = Uri.parse(videoUrl);
				    String stringToSign;
				    // With no query only the path is signed; otherwise the path and query are
				    // joined by a question mark.
				    if (TextUtils.isEmpty(videoUri.getQuery()))
				    	stringToSign = videoUri.getPath();
				    else
				    	stringToSign = String.format("%1$s?%2$s", videoUri.getPath(), videoUri.getQuery());
				    				    				   
				    byte[] rawHmac = mac.doFinal(stringToSign.getBytes());
				 
				    String result = byteArrayToHexString(rawHmac);
				    // HMAC-SHA1 gives 20 bytes, which is 40 hex digits; the first 20 digits with a
				    // leading 0 make a 21-character token.
				    String hashVal = "0" + result.substring(0, Math.min(result.length(), 20));
				    // The token is added after any query parameters the URL already has.
				    videoUrl = videoUri.buildUpon().appendQueryParameter("token", hashVal).build().toString();
				    final String signedUrl = videoUrl;
				    ExternalData externalData = new ExternalData(ExternalManagers.getNextArticleId()) {
						@Override
						public String getExternalTagData(int tagId) {
							if (tagId == 1000)
								return signedUrl; 
							return null;
						}
					};
					mModel.addExternalData(externalData);
					data.add(externalData);
				}
				LogSystem.d("On live video for " + mCustom + "is loaded " + videoUrl);
				// An empty list here means no usable URL was found; null is reported only when an
				// exception is caught or the HTTP request fails.
				onFetchFinished(data);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			onFetchFinished(null);
		}
		@Override
		public void onHttpTaskFailure(int statusCode, String errorMessage) {
			onFetchFinished(null);
		}	
	}
	
	/**
	 * Fetches packages for sale through the shared context request.
	 */
	class CharltonPurchases extends FetchDataTask implements HttpContentListener {

		@Override
		protected void doFetchData() {
			sendCharltonRequest("http://api.example/DeviceService/v5/DeviceAPI.asmx/GetPackagesForSale", null, this);
		}
		
		@Override
		public void onHttpTaskSuccess(String contents) {
			try {
				JSONObject json = new JSONObject(contents);
				JSONArray root = json.getJSONArray("d");
				List<Data> data = new ArrayList<Data>();
				// Walks the array backwards, so entries come out in reverse response order, and
				// skips each item whose Availability is not 0; a missing field reads as 0.
				for (int i = root.length() - 1; i >= 0; i--) {
					final JSONObject purchase = root.getJSONObject(i);
					if (purchase.optInt("Availability") != 0)
						continue;
					
					String externalId = ExternalManagers.getNextArticleId();
					ExternalData externalData = new ExternalData(externalId) {
						@Override
						public String getExternalTagData(int tagId) {
							// Tag 5 builds a 60 by 60 picture token from UrlPrefix plus Main, and
							// tag 18 is 1 only for the package whose ID is 439, otherwise 2.
							switch (tagId) {
							case 3:
								return ParseUtils.optString(purchase, "Name");
							case 12:
								return ParseUtils.optString(purchase, "Description");
							case 5:
								try {
									JSONObject images = purchase.getJSONObject("Images");
									if (images != null) {
										String prefix = ParseUtils.optString(images, "UrlPrefix");
										String main = ParseUtils.optString(images, "Main");
										if (prefix != null && main != null)
											return Picture.createToken(prefix + main, 60, 60);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							case 18:
								return (purchase.optInt("ID") == 439) ? "1" : "2";
							default:
								break;
							}
							return null;
						}
					};
					mModel.addExternalData(externalData);
					data.add(externalData);
				}
				LogSystem.d("On purchases loaded " + data.size());
				onFetchFinished(data);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			onFetchFinished(null);		
		}

		@Override
		public void onHttpTaskFailure(int statusCode, String errorMessage) {
			onFetchFinished(null);
		}		
	}
	
	/**
	 * Fetches the FAQ as XML and keeps the parsed tree so getData can return the children of any
	 * item.
	 */
	class CharltonFAQ extends FetchDataTask implements HttpXmlParseInterface<FAQItem>, HttpXmlListener<FAQItem> {
		private FAQItem mFAQ;
		CharltonFAQ() {
		}
		
		/**
		 * Returns null before any successful load, and an empty list when no item has the given
		 * id.
		 */
		public List<Data> getData(String rootId) {
			if (mFAQ != null) {
				List<Data> data = mFAQ.findChildren(rootId);
				return data == null ? new ArrayList<Data>() : data;
			}
			return null;
		}
		
		@Override
		protected void doFetchData() {
			String requestUrl = "http://api.example/SportAPI.asmx/GetFAQ";
			RequestGet request = new RequestGet(requestUrl);
			HttpXmlTask<FAQItem> task = new HttpXmlTask<FAQItem>(request);
			task.start(this, this, true);
		}
		@Override
		public FAQItem parseXml(Document document) throws Exception {
			// The document's first child is taken as the response element; only its ResponseItem
			// children become top-level items, and each is parsed recursively.
			FAQItem root = new FAQItem();
			Node tag = document.getFirstChild();
			if (tag != null) {
				NodeList nodes = tag.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					tag = nodes.item(i);
					if ("ResponseItem".equals(tag.getNodeName()))
						root.children.add(new FAQItem(tag));
				}
			}
			return root;
		}
		@Override
		public void onFinished(FAQItem data) {
			if (data == null)
				onFetchFinished(null);
			else {
				// createData must run before getData can search, since findChildren compares each
				// item's entry id.
				mFAQ = data;
				List<Data> faqData = new ArrayList<Data>();
				mFAQ.createData(faqData);
				for (Data d : faqData)
					mModel.addExternalData(d);
				onFetchFinished(faqData);
			}
		}
	}
	
	/**
	 * One FAQ node; the parameterless constructor makes the root, which has no entry of its own
	 * and only groups the top-level items.
	 */
	class FAQItem {
		String name;
		String description;
		List<FAQItem> children = new ArrayList<FAQItem>();
		Data data;
		List<Data> childrenData = new ArrayList<Data>();
		boolean isRoot;
		FAQItem() {
			isRoot = true;
		}
		
		/**
		 * Reads the Name and Description text and recurses into ResponseItem elements under
		 * Children, so the nesting depth follows the XML.
		 */
		FAQItem(Node tag) throws Exception {
			for (int i = 0; i < tag.getChildNodes().getLength(); i++) {
				Node subTag = tag.getChildNodes().item(i);
				String tagName = subTag.getNodeName();
				if ("Name".equals(tagName))
					this.name = subTag.getTextContent();
				else if ("Description".equals(tagName))
					this.description = subTag.getTextContent();
				else if ("Children".equals(tagName)) {
					for (int j = 0; j < subTag.getChildNodes().getLength(); j++) {
						Node child = subTag.getChildNodes().item(j);
						if ("ResponseItem".equals(child.getNodeName()))
							children.add(new FAQItem(child));
					}
				}
			}
		}
		
		/**
		 * Walks the tree depth first and adds each non-root item's entry before its descendants'
		 * entries, so res lists parents ahead of children. It also records each child's entry in
		 * childrenData for findChildren.
		 */
		void createData(List<Data> res) {
			if (!isRoot) {
				String id = ExternalManagers.getNextArticleId();
				data = new ExternalData(id) {
					@Override
					public String getExternalTagData(int tagId) {
						switch (tagId) {
						case 12:
							if (!TextUtils.isEmpty(FAQItem.this.description))
								return FAQItem.this.description;
							break;
						case 3:
							if (!TextUtils.isEmpty(FAQItem.this.name))
								return FAQItem.this.name;
							break;
						}
						return null;
					}
				};
				res.add(data);
			}
			for (FAQItem child : children) {
				child.createData(res);
				childrenData.add(child.data);
			}
		}
		
		/**
		 * Depth-first search in which the root answers a null id, other items answer their own
		 * entry id, and the first match wins; null means no match.
		 */
		List<Data> findChildren(String rootId) {
			if (isRoot) {
				if (rootId == null)
					return childrenData;
			} else if (data.id.equals(rootId))
				return childrenData;
			for (FAQItem child : children) {
				List<Data> res = child.findChildren(rootId);
				if (res != null)
					return res;
			}
			return null;
		}
	}
	
	/**
	 * Fetches a JSON array of games from the URL set by setUrl and makes one game entry plus two
	 * child team entries per game.
	 */
	class CharltonPPV extends FetchDataTask implements HttpContentListener {
		private String mUrl;
		private String mImagesUrl;
		
		/**
		 * With a parentId and a non-empty cache, returns the model's child articles of that id,
		 * which are the team entries created for that game; otherwise returns the cached game list
		 * as is.
		 */
		public List<Data> getData(String parentId) {
			List<Data> data = getData();
			if (parentId != null && data != null && data.size() > 0) {
				data = mModel.getChildArticles(parentId);
			}
			return data;
		}
		
		public void setUrl(String url, String images) {
			mUrl = url;
			mImagesUrl = images;
		}
		
		@Override
		protected void doFetchData() {
			RequestGet request = new RequestGet(mUrl);
			HttpClientTask task = new HttpClientTask(request);
			task.start(this);
		}
		@Override
		public void onHttpTaskSuccess(String content) {
			try {
				List<Data> data = new ArrayList<Data>();
				JSONArray json = new JSONArray(content);
				for (int i = 0; i < json.length(); i++) {
					final JSONObject game = json.getJSONObject(i);
					String externalId = ExternalManagers.getNextArticleId();
					// The SKU is looked up through the portal from the game's productIdGoogle and
					// also names the game's collection.
					final String sku = Portal.getInstance().getSku(ParseUtils.optString(game, "productIdGoogle"));
					final JSONObject channel = game.optJSONObject("broadcastChannel");
					final String channelName = ParseUtils.optString(channel, "name");
					final boolean isBrightcove = "Brightcove".equalsIgnoreCase(channelName);
					final boolean isUefa = "Uefa".equalsIgnoreCase(channelName);
					final String brightcoveItem = ParseUtils.optString(channel, "brightcoveItem");
					final String uefaLink = ParseUtils.optString(channel, "uefaLink");
					// A game counts as valid only when a library channel has a video item or a
					// link channel has a link; an invalid game always gets play state 6.
					final boolean isValid = (isBrightcove && !TextUtils.isEmpty(brightcoveItem)) || (isUefa && !TextUtils.isEmpty(uefaLink));
					// The time field is in seconds, so multiplying by 1000 gives milliseconds
					// comparable with currentTimeMillis; a missing field gives 0, which leaves
					// tags 8 and 4 empty.
					final long broadcastTime = 1000L * game.optLong("time");
					ExternalData externalData = new ExternalData(externalId) {
						@Override
						public String getExternalTagData(int tagId) {
							// Computed on every call, so the countdown and the play state change
							// with the clock.
							long timeLeft = broadcastTime - System.currentTimeMillis();
							switch (tagId) {
								case 3: return ParseUtils.optString(game, "title"); 
								case 5: return parseImage(game.optJSONObject("image"));
								case 8: 
									if(broadcastTime > 0)
										return DateUtils.DATE_TIME_FORMAT.format(new Date(broadcastTime));
									break;
								case 4: 
									if (broadcastTime > 0 && timeLeft > 0) {
										// Example: 5,400,000 ms left is 90 minutes, giving 1 hour
										// and 30 minutes; under an hour only minutes are shown,
										// and once the start time passes nothing is returned.
										int totalMinutes = (int)(timeLeft / 1000 / 60);
										int hours = totalMinutes / 60;
										int minutes = totalMinutes % 60;
										if (hours > 0)
											return NewManager.getInstance().getContext().getString(R.string.time_left_hours_minutes, hours, minutes);
										else
											return NewManager.getInstance().getContext().getString(R.string.time_left_minutes, minutes);
									}
									break;
								case 11: return uefaLink;
								case 19: return brightcoveItem;
								case 1000: 
									if (isUefa)
										return channelName;
									// Library channels delegate to the first entry of their live
									// video task, so tag 1000 stays null until that fetch finishes
									// with a signed URL.
									CharltonLiveVideo liveVideo = mLiveVideos.get(brightcoveItem);
									if (liveVideo != null && liveVideo.getData() != null && liveVideo.getData().size() > 0)
										return liveVideo.getData().get(0).getTagValue(tagId);
									break;
								case 18: return sku;
								case 26: 
									// Play state: 1 not started yet, 2/3 playable, 4/5 needs purchase, 6 no stream
									boolean isReadyToPlay = Portal.getInstance().isDataSecured(1000, this);
									if (isValid) {
										// Within five minutes of the start, or after it, the state
										// depends on the secured check. Example: a valid library
										// channel game with two minutes left that is not ready
										// gives 4.
										if (timeLeft < 300000) {
											if (isReadyToPlay) {
												if ("AP001".equals(ParseUtils.optString(game, "productIdGoogle")))
													return "2";
												return "3";
											} else if (isUefa)
												return "5";
											else if (isBrightcove)
												return "4";
											else if ("AP001".equals(ParseUtils.optString(game, "productIdGoogle")))
												return "2";
											else
												return "3";
										} else 
											return "1";
									} else
										return "6";
							}
							return null;
						}
					};
					// Example: SKU abc gives the collection ppvabc; a null SKU gives ppvnull.
					externalData.addCollection(String.format("ppv%s", sku));
					mModel.addExternalData(externalData);
					data.add(externalData);
					// getLiveVideo creates the task if needed; when that task has no data yet, a
					// fetch starts with no listener so tag 1000 can resolve later.
					if (isBrightcove && getLiveVideo(brightcoveItem) == null) {
						mLiveVideos.get(brightcoveItem).fetchData(null);
					}
					
					
					externalData = new ExternalData(ExternalManagers.getNextArticleId()) {
						@Override
						public String getExternalTagData(int tagId) {
							switch (tagId) {
								case 3: return ParseUtils.optString(game, "teamA");
								case 5: return parseImage(game.optJSONObject("logoTeamA"));
							}
							return null;
						}				
					};
					// Team entries are linked to the game by parentId and left out of the returned
					// list, so they are reached only through getData(parentId).
					externalData.parentId = externalId;
					mModel.addExternalData(externalData);
					externalData = new ExternalData(ExternalManagers.getNextArticleId()) {
						@Override
						public String getExternalTagData(int tagId) {
							switch (tagId) {
								case 3: return ParseUtils.optString(game, "teamB");
								case 5: return parseImage(game.optJSONObject("logoTeamB"));
							}
							return null;
						}				
					};
					externalData.parentId = externalId;
					mModel.addExternalData(externalData);
				}
				LogSystem.d("On PPV loaded " + data.size());
				onFetchFinished(data);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			onFetchFinished(null);
		}
		@Override
		public void onHttpTaskFailure(int statusCode, String errorMessage) {
			onFetchFinished(null);
		}
		
		/**
		 * URL-encodes the image url and puts it into the mImagesUrl pattern to make a 60 by 60
		 * picture token; it returns null when the object or its url is missing.
		 */
		private String parseImage(JSONObject json) {
			if (json != null) {
				String imageSrc = ParseUtils.optString(json, "url");
				if (imageSrc != null) {
					imageSrc = UriUtils.encodeURL(imageSrc);
					return Picture.createToken(String.format(mImagesUrl, imageSrc), 60, 60);
				}
			}
			return null;
		}
	}
	
	/**
	 * Uses the same context request and the same reverse, Availability-filtered walk as purchases,
	 * but for channels.
	 */
	class CharltonChannels extends FetchDataTask implements HttpContentListener {
		@Override
		protected void doFetchData() {
			sendCharltonRequest("http://api.example/SportAPI.asmx/GetChannels", null, this);
		}

		@Override
		public void onHttpTaskSuccess(String contents) {
			try {
				JSONObject json = new JSONObject(contents);
				JSONArray root = json.getJSONArray("d");
				List<Data> data = new ArrayList<Data>();
				for (int i = root.length() - 1; i >= 0; i--) {
					final JSONObject channel = root.getJSONObject(i);
					if (channel.optInt("Availability") != 0)
						continue;
					
					String externalId = ExternalManagers.getNextArticleId();
					ExternalData externalData = new ExternalData(externalId) {
						@Override
						public String getExternalTagData(int tagId) {
							// Tag 5 is a picture token without a size, tag 19 is the same fixed
							// value for every channel, and tag 26 is 1 when IsForSale is true,
							// otherwise 2.
							switch (tagId) {
							case 3:
								return ParseUtils.optString(channel, "Name");
							case 12:
								return ParseUtils.optString(channel, "Description");
							case 5:
								try {
									JSONObject images = channel.getJSONObject("Images");
									if (images != null) {
										String prefix = ParseUtils.optString(images, "UrlPrefix");
										String main = ParseUtils.optString(images, "Main");
										if (prefix != null && main != null)
											return Picture.createToken(prefix + main);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							case 19:
								return "4331256325001";
							case 26:
								return channel.optBoolean("IsForSale") ? "1" : "2";
							default:
								break;
							}
							return null;
						}
					};
					mModel.addExternalData(externalData);
					data.add(externalData);
				}
				LogSystem.d("On channels loaded " + data.size());
				onFetchFinished(data);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			onFetchFinished(null);		
		}

		@Override
		public void onHttpTaskFailure(int statusCode, String errorMessage) {
			onFetchFinished(null);
		}
	}
	
	/**
	 * Each byte is masked to 0..255 and 256 is added, so toString always yields three hex digits;
	 * the leading 1 is then dropped. Example: -1 gives 1ff and then ff, and 5 gives 105 and then
	 * 05.
	 */
	public static String byteArrayToHexString(byte[] b) throws Exception {
        String result = "";
        for (int i=0; i < b.length; i++) {
          result +=
                Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
	}
}
