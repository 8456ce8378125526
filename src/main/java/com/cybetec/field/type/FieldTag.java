package com.cybetec.field.type;

import com.cybetec.field.FieldDataType;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Tag;

/**
 * Field that corresponds to a data tag.
 */
public class FieldTag extends FieldCommon {
	
	/** Tag ID. */
	public int tagId;

	/** Type of the tag. */
	public int tagType;
	
	public FieldTag(String name, Tag tag) {
		// Tag fields always hold string data whatever the tag's type. tagType is kept separately.
		super(name, false, FieldDataType.STRING, true);
		tagId = tag.id;
		tagType = tag.type;
	}

	public String getTagValue(Data data) {
		if (data != null) {
			// Reads the value even when the tag is secured. Null data yields null.
			return data.getTagValueEvenIfSecured(tagId);
		} else {
			return null;
		}
	}

}
