package com.cybetec.calc;

import android.graphics.Rect;

import com.cybetec.model.LoadAd;
import com.cybetec.model.LoadPicture;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.ArrayList;
import java.util.List;

/**
 * What a page calculation found besides the node trees: pictures, PDF files and ads still to
 * load, data to fetch, collections to download, analytics view events and page facts.
 */
public class CalcPageResultData {

	/** A collection to download for duplicated articles. */
	public static class CollectionRequest {
		public final String collection;
		public final boolean checkFully;
		public final TaskRunMode mode;

		CollectionRequest(String collection, boolean checkFully, TaskRunMode mode) {
			this.collection = collection;
			this.checkFully = checkFully;
			this.mode = mode;
		}
	}

	public final List<LoadPicture> pictures = new ArrayList<>();
	public final List<String> pdfFiles = new ArrayList<>();
	public final List<LoadAd> ads = new ArrayList<>();
	public final List<AnalyticsViewEvent> analyticsViewEvents = new ArrayList<>();
	public final List<FetchRequest> fetchRequests = new ArrayList<>();
	public final List<CollectionRequest> collections = new ArrayList<>();

	public SiblingPages siblingPages;
	public boolean hasFieldClearOnOpen;
	public boolean hasVideoOutput;
	/** Sku of the product an add-to-cart article on the page adds, as its options stand. */
	public String sku;
	/** Where the page shows an epub, or null. */
	public Rect epubRect;

	/** The pictures to load, then the PDF files (large, as a picture is kept). */
	public List<LoadPicture> getPicturesList() {
		List<LoadPicture> list = new ArrayList<>(pictures);
		for (String hash : pdfFiles) {
			list.add(new LoadPicture(hash, false, true));
		}
		return list;
	}

	/** Each request is kept once. */
	public void addFetchRequest(FetchRequest request) {
		if (!fetchRequests.contains(request)) {
			fetchRequests.add(request);
		}
	}

	/** Each collection is kept once; a later request to check it fully wins. */
	public void addCollection(String collection, boolean checkFully, TaskRunMode mode) {
		for (int i = 0; i < collections.size(); i++) {
			CollectionRequest request = collections.get(i);
			if (request.collection.equals(collection)) {
				if (checkFully && !request.checkFully) {
					collections.set(i, new CollectionRequest(collection, true, mode));
				}
				return;
			}
		}
		collections.add(new CollectionRequest(collection, checkFully, mode));
	}
}
