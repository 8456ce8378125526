/*
 * Holds one data record parsed from an XML element whose name starts with '_'; the rest of the
 * name is the record id. Each attribute name loses its first character and is then matched against
 * C, A, S, N and P, or read as a numeric tag id. These attributes fill the tag map, the collection
 * memberships, the SKU rows and the list data. After parsing, list choices are trimmed to those
 * the SKU rows allow, and getSku later matches the chosen values back to one SKU row.
 */
package com.cybetec.model.data;

import android.util.Pair;

import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.model.AppMessage;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TemplateData extends Data {

	private static final String ATT_C = "C";
	private static final String ATT_A = "A";
	private static final String ATT_S = "S";
	private static final String ATT_N = "N";
	private static final String ATT_P = "P";

	/**
	 * Tag values keyed by tag id in attribute order; A, S and N are kept under negative character
	 * codes, for example -65 for A.
	 */
	private Map<Integer, String> mTags = new LinkedHashMap<Integer, String>();
	/**
	 * Pairs of (position index, lowercase collection name), with index -1 when none was given;
	 * emptied by orderData.
	 */
	private List<Pair<Integer, String>> mOrderInCollections = new ArrayList<Pair<Integer, String>>();
	private Map<Integer, ListData> mListDatas = new HashMap<Integer, ListData>();

	private final List<SkuItem> mSkuList = new ArrayList<SkuItem>();
	/**
	 * Tag ids of the list fields that make up a SKU, in column order, set from the first SKU row
	 * that has any.
	 */
	private Integer[] mSkuArgs = new Integer[] {};

	public TemplateData(XmlPullParser parser, Template model) throws XmlPullParserException, IOException {
		this.model = model;

		if ((parser.getEventType() == XmlPullParser.START_TAG)
				&& (parser.getName().startsWith("_"))
				) {

			this.id = parser.getName().substring(1);

			String name;
			String value;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				name = parser.getAttributeName(i).substring(1);
				value = parser.getAttributeValue(i);

				if (name.equals(ATT_C)) {
					if (value != null) {
						// Example: 'News~3;Sports' adds 'news' with index 3 and 'sports' with
						// index -1, and makes 'news' the first collection; a name already listed,
						// in any case, is not added again.
						String[] cs = value.split(";");
						for (int j = 0; j < cs.length; j++) {
							String collectionName = cs[j];
							int index = -1;

							if (collectionName.indexOf('~') != -1) {
								String[] vals = collectionName.split("~");
								collectionName = vals[0];
								if (vals.length > 1) {
									index = ParseUtils.parseInteger(vals[1], -1);
								}
							}

							model.addCollectionName(collectionName.toLowerCase(), collectionName);
							String lc = collectionName.toLowerCase();

							if (j == 0) {
								firstCollection = lc; 
							}
							if (!collections.contains(lc)) {
								collections.add(lc);
								mOrderInCollections.add(new Pair<Integer, String>(index, lc));
							}
						}
					}
				} else if (name.equals(ATT_A)) {
					baseId = value;
					mTags.put(-ATT_A.charAt(0), value);
				} else if (name.equals(ATT_S)) {
					mTags.put(-ATT_S.charAt(0), value);
				} else if (name.equals(ATT_N)) {
					mTags.put(-ATT_N.charAt(0), value);
					type = ParseUtils.parseInteger(value, 0);
				} else if (name.equals(ATT_P)) {
					parentId = value;
				} else {
					int tagId = ParseUtils.parseInteger(name, -1);
					if (tagId != -1) {
						mTags.put(tagId, value);

						if (tagId == Tag.SKU_ID) {
							fillSku(value);
						} else if (model.isListTagId(tagId)) {
							mListDatas.put(tagId, createListData(value));
						}
					}
				}
			}

			// Runs after the loop so that both the SKU rows and the list data exist, whatever the
			// attribute order.
			checkCombinations();

			parser.nextTag();

		}
	}

	/**
	 * Appends this record with its index to each of its collections' lists, creating any missing
	 * list, then clears the pairs. A second call therefore adds nothing, and getOrderIndex returns
	 * -1 afterwards.
	 */
	public void orderData(Map<String, List<Pair<Integer, Data>>> collections) {
		for (Pair<Integer, String> i : mOrderInCollections) {
			List<Pair<Integer, Data>> src = collections.get(i.second);
			if (src == null) {
				src = new ArrayList<Pair<Integer, Data>>();
				collections.put(i.second, src);
			}

			src.add(new Pair<Integer, Data>(i.first, this));
		}

		mOrderInCollections.clear();
	}

	public int getOrderIndex(String collectionName) {
		for (Pair<Integer, String> p : mOrderInCollections) {
			if (collectionName.equals(p.second)) {
				return p.first;
			}
		}

		return -1;
	}

	@Override
	protected String getTagData(int tagId) {
		String tagValue = mTags.get(tagId);
		// With no price tag, the price is looked up from the SKU tag's value through Portal and
		// cached in mTags, so the lookup runs once.
		if ((tagValue == null) && (tagId == Tag.PRICE_ID)) {
			tagValue = getTagData(Tag.SKU_ID);
			if (tagValue != null) {
				tagValue = Portal.getInstance().getProductPrice(tagValue);
				if (tagValue != null) {
					mTags.put(Tag.PRICE_ID, tagValue);
				}
			}
		}
		return tagValue;
	}

	@Override
	protected Collection<Integer> getTagIds() {
		return mTags.keySet();
	}

	@Override
	public void putTagValue(int tagId, String tagValue) {
		mTags.put(tagId, tagValue);
	}

	/**
	 * Example: 'A1,40,Red,41,M;A2,40,Blue,41,L' gives rows A1 [Red, M] and A2 [Blue, L], and
	 * mSkuArgs [40, 41] from the first row. numArgs is (cells - 1) / 2, so an odd trailing cell is
	 * dropped.
	 */
	private void fillSku(String value) {
		String[] cells;
		SkuItem item;

		String[] lines = value.split(";");
		for (int i = 0; i < lines.length; i++) {
			cells = lines[i].split(",");

			int numArgs = (cells.length - 1) / 2;
			if ((mSkuArgs == null) || ((mSkuArgs.length == 0) && (numArgs > 0))) {
				mSkuArgs = new Integer[numArgs];

				for (int j = 0; j < numArgs; j++) {
					mSkuArgs[j] = ParseUtils.parseInteger(cells[j * 2 + 1], -1);
				}
			}

			item = new SkuItem(cells[0]);
			item.values = new String[numArgs];
			for (int j = 0; j < numArgs; j++) {
				item.values[j] = cells[j * 2 + 2];
			}

			mSkuList.add(item);
		}
	}

	/**
	 * For each list, keeps only the choices whose name appears in the matching SKU column of some
	 * row. For example, Red, Green and Blue checked against rows Red and Blue drops Green. A list
	 * that is not a SKU column loses all its choices.
	 */
	private void checkCombinations() {
		for (Map.Entry<Integer, ListData> entry : mListDatas.entrySet()) {
			int listTagId = entry.getKey();
			ListData comboData = entry.getValue();
			int index = -1;

			if (mSkuArgs != null) {
				for (int i = 0; i < mSkuArgs.length; i++) {
					if (mSkuArgs[i] == listTagId) {
						index = i;
						break;
					}
				}
			}

			if (index != -1) {
				Set<FieldComboItem> toDel = new HashSet<FieldComboItem>();

				for (FieldComboItem ci : comboData.getValuesSet()) {
					boolean found = false;
					for (SkuItem item : mSkuList) {
						if ((item.values != null) && (item.values.length > index)
								&& (ci.name.equals(item.values[index]))) {
							found = true;
							break;
						}
					}

					if (!found) {
						toDel.add(ci);
					}
				}

				comboData.getValuesSet().removeAll(toDel);
			} else {
				comboData.getValuesSet().clear();
			}
		}
	}

	@Override
	public SkuResponse getSku() {
		// Collects each SKU list's chosen code, building a summary such as 'Color: Red, Size: M';
		// the first unchosen list returns CART_FILL with its hint as errorExtra.
		String[] names = new String[mSkuArgs.length];
		String[] values = new String[mSkuArgs.length];
		StringBuilder checkSum = new StringBuilder();

		for (int i = 0; i < mSkuArgs.length; i++) {
			ListData listData = mListDatas.get(mSkuArgs[i]);
			names[i] = listData.getHint() != null ? listData.getHint() : "";

			FieldComboItem ci = listData.getValue();
			values[i] = ci != null ? ci.code : null;
			if (values[i] == null) {
				SkuResponse result = new SkuResponse();
				result.errorExtra = names[i];
				result.errorMessage = AppMessage.CART_FILL;
				return result;
			}

			if (i > 0) {
				checkSum.append(", ");
			}
			checkSum.append(names[i]).append(": ").append(values[i]);
		}

		// The first row with the same number of values, all equal to the chosen codes, wins; no
		// match gives CART_UNAVAILABLE.
		for (SkuItem item : mSkuList) {
			if (item.values.length != values.length) {
				continue;
			}

			boolean found = true;
			for (int i = 0; i < mSkuArgs.length; i++) {
				if (item.values.length > i) {
					found = found && values[i].equals(item.values[i]);
				}
			}

			if (found) {
				SkuResponse result = new SkuResponse();
				result.value = item.getSku();
				result.summary = checkSum.toString();
				return result;
			}
		}

		SkuResponse r = new SkuResponse();
		r.errorMessage = AppMessage.CART_UNAVAILABLE;
		return r;
	}

	private ListData createListData(String value) {
		ListData result = new ListData();

		// For example, 'Color~Red;Green' has one '~', so 'Color' becomes the hint and 'Red;Green'
		// the items. With several '~', the first part is a hint only when the '~' outnumber the
		// ';'-separated values.
		int delimCnt = value.length() - value.replaceAll("~", "").length();
		int valCnt = value.length() - value.replaceAll(";", "").length() + 1;
		if ((delimCnt == 1) || (delimCnt > valCnt)) {
			int delimIndex = value.indexOf("~");
			String hint = value.substring(0, delimIndex);
			result.setHint(hint);

			if (value.length() > delimIndex) {
				value = value.substring(delimIndex + 1);
			} else {
				value = "";
			}
		}

		String[] data = value.split(";");
		for (String s : data) {
			FieldComboItem item = new FieldComboItem(s);
			result.addValue(item);
		}

		return result;
	}

	@Override
	public ListData getListData(int tagId) {
		return mListDatas.get(tagId);
	}

}
