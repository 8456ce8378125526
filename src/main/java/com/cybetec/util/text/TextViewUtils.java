/*
 * Applies a text node's settings to an Android TextView and finds the link span under a touch.
 * setTextStyle sets spacing, typeface, colour and size. setAlignedText optionally cleans the text
 * and fits it with TextFormatter to the node's box and flags. It then sets gravity through
 * checkTextAlignment before setting the text. findLinkSpan maps a touch to a character offset in
 * the view's current Layout.
 */
package com.cybetec.util.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.calc.node.ui.UINodeTextBase;
import com.cybetec.model.data.FontStyle;
import com.cybetec.util.parser.LinkSpan;

public class TextViewUtils {
	
	/**
	 * True only when link is non-null, its article equals curArticle (TextUtils.equals, so two
	 * nulls match) and its panelId equals curPanelId.
	 */
	public static boolean checkLinkedPanel(PanelLink link, int curPanelId, String curArticle) {
		return link != null && TextUtils.equals(curArticle, link.article) && link.panelId == curPanelId;
	}
	
	/**
	 * Null or empty text skips cleaning and formatting but still gets gravity. Gravity is chosen
	 * from the formatted text, so right-to-left detection sees what is actually shown.
	 */
	public static void setAlignedText(TextView rv, UINodeTextBase node, CharSequence origText, boolean clearDirChars) {	
		if(origText == null || origText.length() == 0) {
			checkTextAlignment(rv, node, origText);
			rv.setText(origText);
			return;
		}
		
		// HTML text keeps its direction characters; only plain text is stripped and re-read with
		// the node's text style.
		if(clearDirChars && !node.isHtmlText) {
			origText = StringUtils.applyTextReading(StringUtils.clearDirChar(origText), node.textStyle);
		}
		// alignments 9, 10 and 11 are the justified ones
		boolean justify = node.alignment == 9 || node.alignment == 10 || node.alignment == 11;
		// Each enabled option adds one bit, e.g. a justified node with ellipsis gives JUSTIFY |
		// ELLIPSIS.
		int flags = (justify ? TextFormatter.JUSTIFY : 0) |
				(node.wrapToHeight ? TextFormatter.WRAP_TO_HEIGHT : 0) |
				(node.truncate ? TextFormatter.TRUNCATE : 0) |
				(node.ellipsis ? TextFormatter.ELLIPSIS : 0);
				
		CharSequence formatedText = TextFormatter.format(origText, rv.getPaint(),
						node.rect.width(), 
						node.rect.height(),
						flags, node.spacing);
		
		checkTextAlignment(rv, node, formatedText);
		
		rv.setText(formatedText);
	}
	
	public static void setTextStyle(TextView rv, UINodeTextBase node) {
		// A multiplier of 1 is skipped, leaving the view's existing spacing as it is.
		if(node.spacing != 1) {
			rv.setLineSpacing(0, node.spacing);
		}
		
		rv.setIncludeFontPadding(false);
			
		FontStyle fontStyle;
		// The focused style is used only for a UINodeText that tracks focus and currently has it.
		if(node.haveFocusState && node.currentFocus && (node instanceof UINodeText)) {
			fontStyle = ((UINodeText)node).focusedTextStyle;
		} else {
			fontStyle = node.textStyle;
		}
	
		// With no style, the view keeps its current typeface, colour and size.
		if(fontStyle != null) {
			rv.setTypeface(fontStyle.typeface, fontStyle.faceStyle);
			rv.setTextColor(fontStyle.color);
			// Size is in pixels scaled by textZoom, e.g. size 20 at zoom 1.5 gives 30 px.
			rv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontStyle.size * node.textZoom));
		}
	}
	
	/**
	 * Horizontal gravity comes from groups of three codes (0-2 left, 3-5 centre, 6-8 right, others
	 * left unless the text is right to left). Vertical gravity comes from the position within each
	 * group (0,3,6,9,12 top; 1,4,7,10,13 centre; all others bottom). So 5 gives centre and bottom.
	 */
	public static void checkTextAlignment(TextView rv, UINodeTextBase node, CharSequence text) {
		int gravity = Gravity.LEFT;
		switch(node.alignment) {
			case 0:
			case 1:
			case 2:
				break;
			case 3:
			case 4:
			case 5:
				gravity = Gravity.CENTER_HORIZONTAL;
				break;
			case 6:
			case 7:
			case 8:
				gravity = Gravity.RIGHT;
				break;
			default:
				if(StringUtils.isRTL(text)) {
					gravity = Gravity.RIGHT;
				}
				break;
		}
		
		switch(node.alignment) {
			case 0:
			case 3:
			case 6:
			case 9:
			case 12:
				gravity |= Gravity.TOP;
				break;
			case 1:
			case 4:
			case 7:
			case 10:
			case 13:
				gravity |= Gravity.CENTER_VERTICAL;
				break;
			default:
				gravity |= Gravity.BOTTOM;
				break;					
		}
		rv.setGravity(gravity);
	}
	
	/**
	 * Gravity is cleared while the touch is mapped and restored before returning.
	 */
	public static LinkSpan findLinkSpan(TextView rv, Spannable text, MotionEvent event) {
		int gravity = rv.getGravity();
		rv.setGravity(Gravity.NO_GRAVITY);	
		int x = (int) event.getX();
		int y = (int) event.getY();
	
		// A touch at (100, 50) with left padding 10, top padding 5 and no scroll becomes layout
		// point (90, 45).
		x -= rv.getTotalPaddingLeft();
		y -= rv.getTotalPaddingTop();
	
		x += rv.getScrollX();
		y += rv.getScrollY();
		
		final int radius = 20;
		Layout layout = rv.getLayout();
		// the touch point first, then eight points around it at radius distance
		int[][] fingerPos = new int[][] {
			{ x, y },
			{ x + radius, y }, { x - radius, y }, { x, y + radius },
			{ x + radius, y + radius }, { x - radius, y + radius }, { x, y - radius },
			{ x + radius, y - radius }, { x - radius, y - radius }
		};
		LinkSpan span = null;
		// Stops at the first probe whose offset has a LinkSpan, so the exact point wins over its
		// neighbours.
		for (int i = 0; span == null && i < fingerPos.length; i++) {
			int line = layout.getLineForVertical(fingerPos[i][1]);
			int off = layout.getOffsetForHorizontal(line, fingerPos[i][0]);

			LinkSpan[] spans = text.getSpans(off, off, LinkSpan.class);
			if (spans.length != 0) {
				span = spans[0];
			}
		}
		
		rv.setGravity(gravity);
		
		return span;
	}
	
	public static boolean isNullKeyboard(int imeOption) {
		return imeOption == 0 || imeOption == 128;
	}
	
}
