package com.cybetec.calc.node;

import com.cybetec.field.type.FieldCommon;

/**
 * Conditions a node's visibility depends on. visibleFlag bits: 1 cart empty, 2 download in
 * progress, 4 download done, 8 portal upload, 0x10 page presented, 0x20 field set, 0x40 flipper
 * position. A node with conditions is shown while one holds, or hidden then if regularVisibility.
 */
public class ExternalVisibility {
	public int visibleFlag;
	public boolean regularVisibility;
	/** Page whose presence shows the node (0x10). */
	public int visibleIfOnPage;
	/** Field whose value shows the node (0x20). */
	public FieldCommon inspectionField;
	/** Flipper id (0x40) and the positions, as bits, that show the node. */
	public int panelLink;
	public int panelFlag;
	/** 0 template or epub, 1 none, 2 media download (bits 2 and 4), with the key it is known by. */
	public int downloadType;
	public String downloadKey;

	public void addVisibleFlag(int flag) {
		visibleFlag |= flag;
	}
}
