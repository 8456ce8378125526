/*
 * Builds the page-tree nodes for one article: drawing nodes for background, shadow, border, media,
 * web, text, input fields, indicators, lines, sliders and ads, plus the touch nodes that react to
 * taps. start() first queues any analytics event and calls the base start. resolveTouchNodes()
 * then adds the article's touch nodes and returns the command touch node, and only after that are
 * the drawing nodes added, chosen by articleType and tagType; child items are processed last
 * through processItem. Every node goes through the overridden addUINode/addTouchNode, which stamp
 * download-visibility data. The parent's page counters, the shared deep level and the article.b
 * picture fields are changed along the way.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;

import com.cybetec.BuildFlavor;
import com.cybetec.NewManager;
import com.cybetec.calc.AnalyticsViewEvent;
import com.cybetec.calc.DynamicFocus;
import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.touch.TouchNodeComboBox;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.touch.TouchNodeImage;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodeOpenPage;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodePlayVideo;
import com.cybetec.calc.node.touch.TouchNodeRadioButton;
import com.cybetec.calc.node.touch.TouchNodeReplaceArticle;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelNumber;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeAdView;
import com.cybetec.calc.node.ui.UINodeAudio;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeEpub;
import com.cybetec.calc.node.ui.UINodeFacebook;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeIndicatorColor;
import com.cybetec.calc.node.ui.UINodeIndicatorPictures;
import com.cybetec.calc.node.ui.UINodeDorlebex;
import com.cybetec.calc.node.ui.UINodeNowPlayingIndicator;
import com.cybetec.calc.node.ui.UINodePdf;
import com.cybetec.calc.node.ui.UINodePhotoVideo;
import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.calc.node.ui.UINodePlayMedia;
import com.cybetec.calc.node.ui.UINodeProgressBar;
import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.calc.node.ui.UINodeTextBase;
import com.cybetec.calc.node.ui.UINodeTextIndicator;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.calc.node.ui.UINodeVideoOutput;
import com.cybetec.calc.node.ui.UINodeWeb;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldProduct;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.combo.ICombo;
import com.cybetec.media1.MediaManager;
import com.cybetec.media1.download.MediaDownloadItem;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ListData;
import com.cybetec.model.data.Panel;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.plugin.GMDorlebex;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;
import com.cybetec.util.uri.UriUtils;

class ProcessArticle extends ProcessBasePanel {

	/**
	 * Typed reference to the same article the base class receives, so Article-only members can be
	 * read without casts.
	 */
	private Article article;
	/**
	 * Set in start() by resolveTouchNodes() before any drawing node is added. Non-null only for
	 * command buttons, command tag text and linkTo 0 open-page links; checkClickNode and the
	 * autoplay media step read it.
	 */
	private TouchNode commandTouchNode;

	ProcessArticle(PageUITree tree, Article article, UINodeContainer parentNode, int deep, int visibilityFlag, int parentScale) {
		super(tree, article, parentNode, deep, visibilityFlag, parentScale);
		this.article = article;
	}

	/**
	 * Returns a new container only for displayMode 15, where it is flagged responsive, or when the
	 * parent container is already responsive, where it stays unflagged; in every other case it
	 * returns null.
	 */
	@Override
	UINodeContainer needNewContainer() {
		UINodeContainer container = null;

		if (article.m.displayMode == 15) {
			container = new UINodeContainer(childRect, this.parentNode, deep, article);
			container.responsive = true;
		} else if (this.parentNode != null && this.parentNode.responsive) {
			container = new UINodeContainer(childRect, this.parentNode, deep, article);
		}

		return container;
	}

	@Override
	void start() {
		// The analytics event is queued on the shared result before the base start runs, keyed by
		// this article's id.
		if (article.m.analyticsView != null) {
			AnalyticsViewEvent analyticsViewEvent = new AnalyticsViewEvent();
			analyticsViewEvent.event = article.m.analyticsView;
			analyticsViewEvent.baseArticleId = article.id;
			getResult().analyticsViewEvents.add(analyticsViewEvent);
		}
		// resolveTouchNodes runs after the base start and before any drawing node exists, so
		// commandTouchNode is ready for every checkClickNode call below.
		super.start();
		commandTouchNode = resolveTouchNodes();

		// An explicit page number wins. Otherwise linkTo 3 reads back the per-link count that
		// resolveTouchNodes just stored, so the link number matches the TouchNodeScrollPanelNumber
		// built there; for example the second linkTo 3 article for link 5 gets page 2.
		if (article.m.pageNumber != 0) {
			parentLinkNumber = new PanelLink(article.link, article.b.linkedPanelArticle, article.m.pageNumber);
		} else if (article.m.linkTo == 3) {
			int pageNumber = parent.mLinkToPanelCount.get(article.link);
			parentLinkNumber = new PanelLink(article.link, article.b.linkedPanelArticle, pageNumber);
		}
		
		// Only indicatorType 3 sets the indicator link here; addUIIndicator passes
		// parentLinkIndicator on to the indicator nodes.
		if (article.m.indicatorType == 3){
			parentLinkIndicator = new PanelLink(article.link, article.b.linkedPanelArticle);			
		}

		// serviceNode comes from the base class and may be null; it receives the same number link
		// as the drawing nodes.
		if (serviceNode != null) {
			serviceNode.setPanelLink(parentLinkNumber);
		}

		// Type 9 gets no background node. Integer.MAX_VALUE is taken as "no focus color", the same
		// sentinel addUILine checks after parsing a color.
		if (article.m.articleType != 9) {
			boolean hasFocusState = article.m.focusedColor != Integer.MAX_VALUE &&
					!Utils.isColorTransparent(article.m.focusedColor);

			// The node is added when the background shows or a focus color exists. In the second
			// case a transparent background color is still stored, so only the focused state draws
			// something visible.
			if (!Utils.isColorTransparent(article.m.backgroundColor) || hasFocusState) {

				UINodeColor uiNodeColor = new UINodeColor(childRect, parentNode, deep, article);
				uiNodeColor.setPanelLink(parentLinkNumber);
				
				uiNodeColor.color = article.m.backgroundColor;

				if (hasFocusState) {
					uiNodeColor.focusColor = article.m.focusedColor;
					uiNodeColor.haveFocusState = true;
				}

				uiNodeColor.roundCorners = article.m.roundCorners;
				addUINode(uiNodeColor);

				// Runs after haveFocusState is set, because checkClickNode registers only nodes
				// that have a focus state.
				checkClickNode(uiNodeColor);
			}
		}

		// The shadow gets its own copy of the padded rect, so the shadow node does not share that
		// Rect object. It takes no panel link and is not registered as a click node.
		if (article.m.shadowRadius > 0) {
			Rect rect = new Rect();
			rect.set(childRectWithPaddings);

			UINodeColor uiNodeColor = new UINodeColor(rect, parentNode, deep, article);
			uiNodeColor.isShadow = true;
			uiNodeColor.color = article.m.shadowColor;
			uiNodeColor.roundCorners = article.m.shadowRadius;
			uiNodeColor.shadowOffsetX = article.m.shadowX;
			uiNodeColor.shadowOffsetY = article.m.shadowY;

			addUINode(uiNodeColor);
		}

		// Same MAX_VALUE and transparency test as the background focus color, applied to the
		// border.
		boolean hasFocusBorder = article.m.focusedBorderColor != Integer.MAX_VALUE
				&& !Utils.isColorTransparent(article.m.focusedBorderColor);

		// Type 3 is skipped because addUIIndicator uses borderColor as the color of a style 0
		// indicator. A border also needs a positive width and either a visible border color or a
		// focus border color.
		if (article.m.articleType != 3
				&& article.m.borderWidth > 0
				&& (!Utils.isColorTransparent(article.m.borderColor) || hasFocusBorder)) {

			UINodeColor uiNodeColor = new UINodeColor(childRectWithPaddings, parentNode, deep, article);
			uiNodeColor.setPanelLink(parentLinkNumber);
			
			uiNodeColor.color = article.m.borderColor;

			if (hasFocusBorder) {
				uiNodeColor.focusColor = article.m.focusedBorderColor;
				uiNodeColor.haveFocusState = true;
			}

			uiNodeColor.width = article.m.borderWidth;
			uiNodeColor.roundCorners = article.m.roundCorners;

			addUINode(uiNodeColor);
		}

		// Only ever set to true here; nothing in this class resets it.
		if (article.m.clearOnPageOpen) {
			getResult().hasFieldClearOnOpen = true;
		}
		
		switch (article.m.articleType) {
		case 0:
		case 1:
		case 2:
		case 10:
			// Facebook login and Dorlebex articles get only their own node. The image, text and child
			// item steps in the last branch are skipped for them.
			if (article.m.command == Command.FACEBOOK_SDK_LOGIN) {
				// Gets no touch node of its own in this branch.
				addUINode(new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 0));
				
		    }else if (article.m.command == Command.OPEN_DORLEBEX_FEED) {
		        
		        addUINode(new UINodeDorlebex(childRectWithPaddings, parentNode, deep, article, 0));
		    
		        TouchNodeEmpty touchNodeEmpty = new TouchNodeEmpty(childRect, 1, deep);
				addTouchNode(touchNodeEmpty);
		        
		    } else if (article.m.plugIn != null && article.m.plugIn instanceof GMDorlebex) {
		        // A plugInParameter of exactly "1" gives type 1 with touch type 65; any other
		        // value, null included, gives type 2 with touch type 1.
		        int touchNodeType = 1; 
		        int type = "1".equals(article.m.plugInParameter) ? 1 : 2;
		        
		        if (type == 1) 
		            touchNodeType = 65; 
		               
		        addUINode(new UINodeDorlebex(childRectWithPaddings, parentNode, deep, article, type));

		        TouchNodeEmpty touchNodeEmpty = new TouchNodeEmpty(childRect, touchNodeType, deep);
				addTouchNode(touchNodeEmpty);
				
			}else {

				// Type 10 adds a video output node and then continues through the image and text
				// steps; the image node later gets visibleWhileVideoLoading for this type.
				if (article.m.articleType == 10) {
					addUINode(new UINodeVideoOutput(childRectWithPaddings, parentNode, deep, article));
					getResult().hasVideoOutput = true;
				}

				// The player node is not added through addUINode: it goes straight into the first
				// child of the parent's container at depth 0 with a 1x1 rect. That first child
				// must exist and must be a UINodeContainer, or the cast or get throws.
				if ((article.m.command == Command.PLAY_BACKGROUND || article.m.command == Command.PLAY_FOREGROUND)
						&& article.m.autoPlay != 0
						&& commandTouchNode != null
						&& commandTouchNode instanceof TouchNodeMediaPlay) {

					UINodeContainer uiContainer = (UINodeContainer) parent.container.childs.get(0);
					uiContainer.childs.add(new UINodePlayMedia(new Rect(0, 0, 1, 1), uiContainer, 0, article, (TouchNodeMediaPlay) commandTouchNode));
				}

				// The SKU reaches the result only when both the data and its SKU response exist;
				// otherwise the result's sku is left as it was.
				if (article.m.command == Command.ADD_TO_CART) {
					Data data = article.page.model.getData(article.id);

					if (data != null) {
						Data.SkuResponse skuResponse = data.getSku();

						if (skuResponse != null) {
							getResult().sku = skuResponse.value;
						}
					}
				}

				// === IMAGE ===

				UINodeImage uiNodeImage;

				// cs starts as tag text when present, otherwise body text. Truncation starts
				// enabled only for type 2, and tagType 0 and 5 turn it on below.
				CharSequence cs = article.b.text;
				boolean enableTrunc = article.m.articleType == 2;

				UINodeVideo uiNodeVideo = null;

				if (article.b.tagText != null) {
					cs = article.b.tagText;
				} else {
					cs = article.b.text;
				}

				// Each media case clears cs when it has taken over the tag text, so that the text
				// step later shows nothing. Cases 0 and 5 keep the text, and tagType values with
				// no case fall through with cs unchanged.
				switch (article.tagType) {
				case 0:

					if (article.b.tagText != null) {
						cs = article.b.tagText;
					}
					enableTrunc = true;
					break;

				case 2:
					// These commands get no video node from tagType 2, and cs is still cleared at
					// the end of the case.
					if (article.m.command == Command.INTERNET_LINK_EXTERNAL
							|| article.m.command == Command.PLAY_FOREGROUND
							|| article.m.command == Command.PLAY_PAUSE
							|| article.m.command == Command.PLAY_RESUME) {
						// no video node for these commands

					} else if (cs != null) {
						Uri uri;

						// A finished download for this article id wins over the remote address, so
						// the video plays from the local file.
						MediaDownloadItem mediaItem = MediaManager.getInstance().getDownloads().getItem(article.id);
						if (mediaItem != null && mediaItem.isDownloaded()) { // set local file
							uri = Uri.fromFile(mediaItem.file);
						} else {
							uri = Uri.parse(cs.toString());
						}

						uiNodeVideo = createVideoNode(uri);

					} else if (article.id != null){

						// With no text, the video comes from the remote video plugin, and only
						// when both the plugin and the article data exist.
						GMPlugIn remoteVideoPlugin = ExternalManagers.getRemoteVideoPlugin();
						Data data = article.page.model.getData(article.id);

						if (remoteVideoPlugin != null && data != null) {
							uiNodeVideo = createVideoNode(null);
							uiNodeVideo.plugIn = remoteVideoPlugin;

							// Tag value 18 is preferred, with the data's baseId as the fallback
							// id.
							uiNodeVideo.remoteId = data.getTagValue(18);
							if (uiNodeVideo.remoteId == null) {
								uiNodeVideo.remoteId = data.baseId;
							}
							uiNodeVideo.articleId = article.id;
						}
					}

					// cs != article.b.text is a reference test, true only when cs came from tag
					// text. The VAST value is looked up for the stack item's article, not this
					// one.
					if (uiNodeVideo != null && cs != article.b.text && article.m.tagId == 6 && article.id != null) {
						uiNodeVideo.vast = article.page.model.getArticleVast(getStackItem().article);
					}
					cs = null;
					break;

				case 3:
					// Audio is built only for NO_COMMAND articles; with any command the tag text
					// is still dropped.
					if (cs != null && article.m.command == Command.NO_COMMAND) {
						Uri uri;

						uri = Uri.parse(cs.toString());

						UINodeAudio uiNodeAudio = new UINodeAudio(childRectWithPaddings, parentNode, deep, article);
						uiNodeAudio.uri = uri;
						uiNodeAudio.autoPlay = article.m.autoPlay != 0;

						addUINode(uiNodeAudio);
						addTouchNode(new TouchNodeEmpty(childRect, 65, deep));

						// Incrementing deep puts every later node of this article one level
						// deeper. Clearing both pictures keeps the image step below from drawing
						// over the audio node.
						deep++;
						article.b.screenPicture = article.b.focusedScreenPicture = null;
					}
					cs = null;
					break;

				case 4:
					// Skipped for command buttons (type 2). Browser articles use their body text
					// as the address instead of the tag text.
					if (article.m.articleType != 2 && cs != null) {
						String url = cs.toString();
						if (article.b.isBrowser) {
							if (article.b.text != null) {
								url = article.b.text.toString();
							}
						}
						// Field placeholders are filled from the current stack item's article and
						// collection before the address is parsed.
						url = article.page.model.formatStringWithFields(url,
								getStackItem().article, getStackItem().collection, false);

						Uri uri = Uri.parse(url);
						// Video addresses become a video node; every other address becomes a web
						// view node.
						if (UriUtils.isVideoUri(uri)) {
							uiNodeVideo = createVideoNode(uri);
						} else {
							addUIWeb(url, uri);
						}
					}
					cs = null;
					break;

				case 5:
        
					if (article.b.tagText != null) {
						cs = article.b.tagText;
					} 
				   
					enableTrunc = true;
				    break;

				case 6: {
					// The list is found by the article's tagId; with no data or no list nothing is
					// drawn, while resolveTouchNodes makes the same lookup for the touch node.
					Data data = article.page.model.getData(article.id);

					if (data != null) {
						ListData listData = data.getListData(article.m.tagId);

						if (listData != null) {
							UINodeComboBox uiNodeComboBox = new UINodeComboBox(childRectWithPaddings, parentNode, deep, article, listData);
							uiNodeComboBox.spacing = article.m.lineSpacing;
							updateBackgroundText(uiNodeComboBox, article, false);
							addUINode(uiNodeComboBox);
						}
					}
					cs = null;
					break;
				}

				case 7:
					// The remote id comes from the tag text when present, and the plugin from the
					// article's own model.
					if (article.page.model.getData(article.id) != null) {
						uiNodeVideo = createVideoNode(null);

						if (article.b.tagText != null) {
							uiNodeVideo.remoteId = article.b.tagText.toString();
						}
						uiNodeVideo.plugIn = article.m.plugIn;
						uiNodeVideo.articleId = article.id;
					}
					break;

				case 8:
					// The PDF node needs a screen picture, but the pictures are cleared in every
					// case so that no image node is drawn as well.
					if (article.b.screenPicture != null) {

						addUINode(new UINodePdf(childRectWithPaddings, parentNode, deep, article));
						addTouchNode(new TouchNodeEmpty(childRect, 32, deep));
					}
					article.b.screenPicture = article.b.focusedScreenPicture = null;
					break;

				case 9:
					// The epub rect is recorded even when the article has no id and no epub node
					// is added.
					getResult().epubRect = childRectWithPaddings;
					if (article.id != null) {
						addUINode(new UINodeEpub(childRectWithPaddings, parentNode, deep, article));
						addTouchNode(new TouchNodeEmpty(childRect, 1, deep));
					}
					break;
				}

				// Video nodes from every case are added here. Only in-page playback clears the
				// pictures, adds touch type 65 and raises deep; external videos keep their
				// picture.
				if (uiNodeVideo != null) {
					addUINode(uiNodeVideo);

					if (uiNodeVideo.insidePage) {
						article.b.screenPicture = article.b.focusedScreenPicture = null;
						addTouchNode(new TouchNodeEmpty(childRect, 65, deep));
						deep++;
					}
				}

				// Command tag text is turned into an internal link command in resolveTouchNodes,
				// so its text is hidden here too.
				if (article.b.isCmdTagText ||
						article.m.command == Command.INTERNET_LINK_INTERNAL || article.m.command == Command.INTERNET_LINK_EXTERNAL ||
						article.m.command == Command.WEB_SEARCH || article.m.command == Command.UPLOAD_FORM) {
					cs = null; // do not show link as text
				}

				// Either picture is enough; the focused picture alone also marks a focus state.
				if (article.b.screenPicture != null || article.b.focusedScreenPicture != null) { // If there's a picture
					uiNodeImage = new UINodeImage(childRectWithPaddings, parentNode, deep, article);
					uiNodeImage.setPanelLink(parentLinkNumber);
					uiNodeImage.roundCorners = article.m.roundCorners;
					uiNodeImage.picture = article.b.screenPicture;

					if (article.b.focusedScreenPicture != null) {
						uiNodeImage.focusedPicture = article.b.focusedScreenPicture;
						uiNodeImage.haveFocusState = true;
					}

					// Tag pictures are laid out by displayMode; static pictures use pictureMode
					// and their own pictureScale.
					if (article.b.tagPicture != null) {
						configureImageNode(uiNodeImage, article.m.displayMode);
					} else {
						configureImageNode(uiNodeImage, article.m.pictureMode);
						uiNodeImage.pictureScale = article.m.pictureScale;
					}

					// Only static pictures may become click nodes of the command touch node.
					uiNodeImage.isStatic = article.b.tagPicture == null;
					if (uiNodeImage.isStatic) {
						checkClickNode(uiNodeImage);
					}

					uiNodeImage.rotation = article.m.rotation;
					addUINode(uiNodeImage);

					uiNodeImage.visibleWhileVideoLoading = article.m.articleType == 10;
				}
				// === TEXT ===

				if (article.userFields != null && article.userFields.size() > 0) { // If there are user fields...
					// User fields take priority over plain text, and cs is passed on only to the
					// common field node. Checkbox, radio button and picture nodes are added
					// directly; the other field nodes are collected here and styled at the end.
					UINodeTextBase uiNodeCartField = null;

					// The product is looked up in the cart only when the article carries a SKU;
					// otherwise it stays null.
					ProductDataItem product = null;
					if (article.b.sku != null) {
						product = Cart.getInstance().getProducts().getItem(article.b.sku);
					}

					if (article.isUserField(FieldName.FACEBOOK_PICTURE)) {
						UINodeFacebook uiNodeFacebook = new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 1);
						uiNodeFacebook.cropped = true;
						addUINode(uiNodeFacebook);
					} else if (article.isUserField(FieldName.PROFILE_PICTURE)) {
						// Matches resolveTouchNodes, which adds a pick touch node for this field
						// only when the user is not logged in.
						if (GaiaApp.module().isLoggedInFB()) {
							UINodeFacebook uiNodeFacebook = new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 1);
                            
							uiNodeFacebook.cropped = true;
							addUINode(uiNodeFacebook);
						} else {
							// false keeps the stored picture address in the field after it is
							// shown.
							addUIPickPhoto(false);
						}
					} else if (article.isUserField(FieldName.PHOTO)) {
						// true clears the field once its picture has been shown.
						addUIPickPhoto(true);
					} else if (article.isUserField(FieldName.VIDEO)) {
						addUIPickVideo();

					} else if (article.isComboUserField()) {
						ICombo combo = (ICombo) article.m.singleUserField;
						uiNodeCartField = new UINodeComboBox(childRectWithPaddings, parentNode, deep, article, combo);

					} else if (article.isEditUserField()) {

						uiNodeCartField = new UINodeCartFieldEdited(childRectWithPaddings, parentNode, deep, article);

						// Only product fields receive the cart product; other edited fields keep a
						// null product.
						if (article.m.singleUserField instanceof FieldProduct) {
							((UINodeCartFieldEdited) uiNodeCartField).product = product;
						}
					} else if (article.isEditTagField()) {
						uiNodeCartField = new UINodeCartFieldEdited(childRectWithPaddings, parentNode, deep, article);

					} else if (article.isCheckBoxField()) {
						addUINode(new UINodeCheckbox(childRectWithPaddings, parentNode, deep, article));

					} else if (article.isRadioButtonField()) {
						addUINode(new UINodeRadioButton(childRectWithPaddings, parentNode, deep, article));

					} else if (article.isPickerUserField()) {
						uiNodeCartField = new UINodePicker(childRectWithPaddings, parentNode, deep, article);

					} else {

						// The general field node renders cs together with every user field as
						// HTML.
						uiNodeCartField = new UINodeCartFieldCommon(childRectWithPaddings, parentNode, deep, article, article.userFields, cs, product);
						uiNodeCartField.isHtmlText = true;

						// The price is looked up only for articles with an id and no SKU, and is
						// set again for each FINAL_PRICE field found.
						if (article.id != null && article.b.sku == null) {

							for (FieldBase userField : article.userFields) {

								if (userField.is(FieldName.FINAL_PRICE)) {
									((UINodeCartFieldCommon) uiNodeCartField).price = article.page.model.findPrice(article.id);
								}
							}
						}
					}

					if (uiNodeCartField != null) {

						// Checkbox, radio button and picture nodes never reach this styling,
						// because they are added directly above.
						uiNodeCartField.spacing = article.m.lineSpacing;
						updateBackgroundText(uiNodeCartField, article, false);
						addUINode(uiNodeCartField);
					}

				} else if (cs != null) { // If there's text...

					UINodeText uiNodeText = new UINodeText(childRectWithPaddings, parentNode, deep, article);
					uiNodeText.setPanelLink(parentLinkNumber);

					uiNodeText.text = cs;
					// HTML parsing applies when cs is the very body-text object, or for tagType 5.
					uiNodeText.isHtmlText = cs == article.b.text || article.tagType == 5;
					uiNodeText.wrapToHeight = article.b.wrapToHeight;
					uiNodeText.spacing = article.m.lineSpacing;
					updateBackgroundText(uiNodeText, article, enableTrunc);
					// The focused style is copied even when null, but haveFocusState is set only
					// for a non-null style.
					uiNodeText.focusedTextStyle = article.m.focusedFontStyle;

					if (article.m.focusedFontStyle != null) {
						uiNodeText.focusedTextStyle = article.m.focusedFontStyle;
						uiNodeText.haveFocusState = true;
					}

					// scroll is true only when truncation is enabled and displayMode is 2, as set
					// in updateBackgroundText.
					if (uiNodeText.scroll) {

						TextPaint textPaint = new TextPaint();
						textPaint.setTypeface(uiNodeText.textStyle.typeface);
						textPaint.setTextSize(uiNodeText.textStyle.size);

						// The text is measured at the padded width with the node's own typeface,
						// size and spacing, to decide whether it fits.
						int textHeight = StringUtils.getTextHeight(uiNodeText.text, childRectWithPaddings.width(), textPaint, uiNodeText.spacing);

						// For example, a 300x200 box with text measuring 450 high gets a 300x200
						// vertical scroll container, and the text node becomes 0,0,300,450 inside
						// it.
						if (textHeight > childRectWithPaddings.height()) {
							UINodeContainerScroll nodeContainerScroll = new UINodeContainerScroll(childRectWithPaddings, parentNode, deep, article);
							nodeContainerScroll.scrollType = UINodeContainerScroll.SCROLL_TYPE_VER;
							addUINode(nodeContainerScroll);
							addTouchNode(new TouchNodeEmpty(childRectWithPaddings, 16, deep));

							// The text node is moved under the scroll container, one level deeper,
							// and is added to its childs directly, so it does not pass through
							// addUINode.
							uiNodeText.parentNode = nodeContainerScroll;
							uiNodeText.rect = new Rect(0, 0, childRectWithPaddings.width(), textHeight);
							uiNodeText.deep++;

							nodeContainerScroll.childs.add(uiNodeText);

						} else {
							addUINode(uiNodeText);
						}

					} else {
						addUINode(uiNodeText);
					}
				}

				// Child items are processed after all of this article's own nodes.
				for (BasePanel otherItem : article.items) {
					processItem(otherItem);
				}
			}
			break;

		case 3:
			addUIIndicator();
			break;

		case 4:
			addUILine();
			break;

		case 9:
			addUISlider();
			break;

		case 5:
			addUIAd();
			break;

		case 6:
			addUIProgress();
			break;

		default:
			break;
		}

		// Runs after every article type, including those that added nothing.
		addUIDebugBorders();
	}

	/**
	 * Adds an ad node only when the article yields a non-empty ad id; an empty or null id adds
	 * nothing.
	 */
	private void addUIAd() {

		String adId = article.getAdID();

		if (!TextUtils.isEmpty(adId)) {

			UINodeAdView uiNodeAdView = new UINodeAdView(childRectWithPaddings, parentNode, deep, article, article.creteLoadAd(adId));

			// The node is marked as bottom when the page's type is 4.
			uiNodeAdView.isBottom = article.page.m.type == 4;
			
			addUINode(uiNodeAdView);
		}
	}

	private void addUIProgress() {
		addUINode(new UINodeProgressBar(childRectWithPaddings, parentNode, deep, article));
	}

	private void addUISlider() {
		addUINode(new UINodeSlider(childRectWithPaddings, parentNode, deep, article));
		// Touch type 65 covers the slider's unpadded rect.
		addTouchNode(new TouchNodeEmpty(childRect, 65, deep));

		// Clears both pictures stored on the article after the slider node is added.
		article.b.screenPicture = article.b.focusedScreenPicture = null;
	}

	/**
	 * Needs tag text: with none, neither the color node nor the child items are processed.
	 */
	private void addUILine() {
		if (article.b.tagText != null) {
			int lineColor = ParseUtils.parseColor(article.b.tagText);
			// Integer.MAX_VALUE signals a failed parse; the color node is then skipped, but the
			// child items are still processed.
			if (lineColor != Integer.MAX_VALUE) {
				// The line fills the unpadded rect.
				UINodeColor uiNodeColor = new UINodeColor(childRect, parentNode, deep, article);
				uiNodeColor.color = lineColor;
				uiNodeColor.roundCorners = article.m.roundCorners;
				addUINode(uiNodeColor);
			}

			for (BasePanel otherItem : article.items) {
				processItem(otherItem);
			}
		}
	}

	private void addUIIndicator() {
		// Indicator type 6 is handled before the count check, so it is built even when
		// indicatorCount is 0.
		if (article.m.indicatorType == 6) {
			// The now-playing indicator gets dynamic focus 7 tied to this article.
			UINodeNowPlayingIndicator uiNodeNowPlayingIndicator =
					new UINodeNowPlayingIndicator(childRectWithPaddings, parentNode, deep, article);
			// it shows while its own article plays
			uiNodeNowPlayingIndicator.dynamicFocus = new DynamicFocus(7, article);

			updateBackgroundText(uiNodeNowPlayingIndicator, article, false);
			addUINode(uiNodeNowPlayingIndicator);

		} else if (article.b.indicatorCount > 0) {
			// Style 0 draws with the border color, style 2 with both pictures, and any other style
			// as text. start() sets parentLinkIndicator only for indicatorType 3; otherwise the
			// base value is passed on as it is.
			switch (article.m.indicatorStyle) {
			case 0:
				UINodeIndicatorColor uiNodeIndicatorColor =
						new UINodeIndicatorColor(childRectWithPaddings, parentNode, deep, article, article.m.borderColor);
				uiNodeIndicatorColor.link = parentLinkIndicator;
				addUINode(uiNodeIndicatorColor);
				break;

			case 2:
				// Both the normal and the focused picture must exist, or no indicator is drawn.
				if (article.b.screenPicture != null && article.b.focusedScreenPicture != null) {
					UINodeIndicatorPictures uiNodeIndicatorPictures =
							new UINodeIndicatorPictures(childRectWithPaddings, parentNode, deep, article);
					uiNodeIndicatorPictures.link = parentLinkIndicator;
					addUINode(uiNodeIndicatorPictures);
				}
				break;

			default:
				
				UINodeTextIndicator uiNodeTextIndicator =
						new UINodeTextIndicator(childRectWithPaddings, parentNode, deep, article);
				uiNodeTextIndicator.link = parentLinkIndicator;
				// Style 1 adds the total to the text indicator.
				uiNodeTextIndicator.withTotal = article.m.indicatorStyle == 1;
				updateBackgroundText(uiNodeTextIndicator, article, false);
				addUINode(uiNodeTextIndicator);
				break;
			}
		}
	}

	/**
	 * Adds a web view node for the given address and records on the page that a web view exists.
	 */
	private void addUIWeb(final String url, Uri uri) {
		final UINodeWeb uiNodeWeb = new UINodeWeb(childRectWithPaddings, parentNode, deep, article);

		getCalcPage().hasWebView = true;

		uiNodeWeb.url = url;

		// Text zoom follows the page only when enlargeAllowed is exactly 1.
		if (article.m.enlargeAllowed == 1) {
			uiNodeWeb.textZoom = getCalcPage().textZoom;
		}

		// Video stream addresses get videoMode 3 for Vimeo, 1 for YouTube only when this page is
		// the model's internet page, and 0 otherwise.
		uiNodeWeb.isVideo = UriUtils.isVideoStream(uri);
		if (uiNodeWeb.isVideo) {

			uiNodeWeb.videoMode = 0;

			if (UriUtils.isVimeoVideo(uri)) {
				uiNodeWeb.videoMode = 3;

			} else if (UriUtils.isYoutubeVideo(uri) && parent.page.m.id == parent.page.model.m.internetPage) {
				uiNodeWeb.videoMode = 1;
			}
		}

		// The flavor check and a "#mobile" marker in the address must both hold.
		uiNodeWeb.sport1Page = BuildFlavor.SPORT_1.isCurrent() && uiNodeWeb.url.contains("#mobile");

		if (uiNodeWeb.sport1Page) {

			// The shared web view may be missing, in which case nothing is posted.
			final Sport1WebView webView = Sport1WebView.getSport1WebView();

			if (webView != null) {
				// The load is posted to the main looper because Android WebView methods must run
				// on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						webView.loadSport1ArticlePage(uiNodeWeb.url);
					}
				});
			}
		}

		// The node is added on every path, whether or not a load was posted.
		addUINode(uiNodeWeb);
	}

	/**
	 * The article's single user field must be a FieldCommon, or the cast throws. The pick node is
	 * always added at the end, with or without a preview.
	 */
	private void addUIPickPhoto(boolean replacePicture) {

		FieldCommon field = (FieldCommon) article.m.singleUserField;

		String url = field.getString();

		// Only addresses starting with "http" get a preview image, which covers https too; null or
		// local values skip it.
		if (url != null && url.startsWith("http")) {

			UINodeImage uiNodeImage = new UINodeImage(childRectWithPaddings, parentNode, deep, article);
			uiNodeImage.roundCorners = article.m.roundCorners;

			// The picture is built from a token made from the address, and sized to the article's
			// width and height.
			Picture picture = Picture.create(Picture.createToken(url));

			uiNodeImage.picture = new ScreenPicture(picture, article.b.width, article.b.height);

			// The picture is queued for loading only when NewManager has no large picture with
			// this hash yet.
			if (NewManager.getInstance().findLargePicture(picture.hash) == null) {
				LoadPicture loadPicture = new LoadPicture(picture.hash, false, false);
				loadPicture.url = picture.url;

				getResult().pictures.add(loadPicture);
			}

			uiNodeImage.scaleType = UINodeImage.CROP;
			uiNodeImage.isStatic = false;

			addUINode(uiNodeImage);

			// Only the photo field passes true; the field is cleared after its address has been
			// used for the preview.
			if (replacePicture) {
				field.clear();
			}
		}

		addUIPickPhotoVideo(field, true);
	}

	private void addUIPickVideo() {
		addUIPickPhotoVideo((FieldCommon) article.m.singleUserField, false);
	}

	/**
	 * Adds the photo or video pick node, with picture mode 1 mapped to STRETCH, 2 to CROP and any
	 * other value to FIT.
	 */
	private void addUIPickPhotoVideo(FieldCommon field, boolean isPhoto) {
		UINodePhotoVideo uiNodePhotoVideo = new UINodePhotoVideo(childRectWithPaddings, parentNode, deep, article, field, isPhoto);

		if (article.m.pictureMode == 1) {
			uiNodePhotoVideo.scaleType = UINodeImage.STRETCH;

		} else if (article.m.pictureMode == 2) {
			uiNodePhotoVideo.scaleType = UINodeImage.CROP;

		} else {
			uiNodePhotoVideo.scaleType = UINodeImage.FIT;
		}

		uiNodePhotoVideo.roundCorners = article.m.roundCorners;
		// 100 is the default zoom; a parent panel with scrollType 9 overrides it and the zoom
		// limits.
		uiNodePhotoVideo.defaultZoom = 100;

		if (article.parent instanceof Panel) {
			Panel parentPanel = (Panel) article.parent;

			if (parentPanel.scrollType == 9) {

				uiNodePhotoVideo.zoomEnabled = true;
				uiNodePhotoVideo.maxZoom = parentPanel.m.maxZoom;
				uiNodePhotoVideo.minZoom = parentPanel.m.minZoom;
				uiNodePhotoVideo.defaultZoom = parentPanel.m.defaultZoom;
				// Touch type 224 is added only in the zoomable case.
				TouchNodeEmpty empty = new TouchNodeEmpty(childRect, 224, deep);

				addTouchNode(empty);
			}
		}

		addUINode(uiNodePhotoVideo);
	}

	/**
	 * Builds a video node but does not add it; callers add it and act on insidePage.
	 */
	private UINodeVideo createVideoNode(Uri uri) {
		UINodeVideo uiNodeVideo = new UINodeVideo(childRectWithPaddings, parentNode, deep, article);
		uiNodeVideo.uri = uri;
		uiNodeVideo.autoPlay = article.m.autoPlay != 0;
		uiNodeVideo.insidePage = false;

		// YouTube addresses play externally: insidePage stays false and no touch node is made.
		if (uri != null && UriUtils.isYoutubeVideo(uri)) {
			uiNodeVideo.external = true;

		} else {
			// autoPlay 2 plays in the page, and so does a PLAY_VIDEO_IN_OBJECT command article,
			// which also overrides autoPlay.
			uiNodeVideo.insidePage = article.m.autoPlay == 2;

			Article playInObjectArticle = article.findCommandArticle(Command.PLAY_VIDEO_IN_OBJECT);

			if (playInObjectArticle != null) {
				uiNodeVideo.insidePage = true;
			}

			// The in-object article wins over a PLAY_VIDEO_FS article when both exist.
			Article videoFsArticle = playInObjectArticle != null ? playInObjectArticle : article.findCommandArticle(Command.PLAY_VIDEO_FS);

			// When another article holds the play command, this node is handed to that article.
			// When none exists, or the command article is this one, the node gets its own play
			// touch node.
			if (videoFsArticle != null && videoFsArticle != article) {

				videoFsArticle.b.uiNodeVideo = uiNodeVideo;

			} else {
				TouchNodePlayVideo touchNodeVideo = new TouchNodePlayVideo(childRect, 1, deep, uiNodeVideo);
				addTouchNode(touchNodeVideo);

				uiNodeVideo.clickNode = touchNodeVideo;
			}
		}

		return uiNodeVideo;
	}

	/**
	 * Adds the article's touch nodes and returns the command touch node for start(). The else-if
	 * chain picks at most one main touch node, and the first matching rule wins. A long-press
	 * command and an enlarge node may be added on top of it.
	 */
	private TouchNode resolveTouchNodes() {

		// The main touch node added below; it can differ from the returned command node.
		TouchNode touchNode = null;
		// only command and open-page nodes are returned as the command touch node
		TouchNode commandNode = null;

		// Same data and list lookup as the tagType 6 combo drawing in start(); with no list there
		// is no touch node.
		if (article.tagType == 6) {

			Data data = article.page.model.getData(article.id);

			if (data != null) {
				ListData listData = data.getListData(article.m.tagId);

				if (listData != null) {
					touchNode = new TouchNodeComboBox(childRect, 1, deep, listData);
				}
			}

		} else if (article.isComboUserField()) {
			touchNode = new TouchNodeComboBox(childRect, 1, deep, (ICombo) article.m.singleUserField);

		} else if (article.isEditUserField() && !TextViewUtils.isNullKeyboard(article.getInputType())) {
			// Editable fields get a plain touch node only when their input type has a keyboard.
			touchNode = new TouchNodeEmpty(childRect, 1, deep);

		} else if (article.isUserField(FieldName.PROFILE_PICTURE) && !TextViewUtils.isNullKeyboard(article.getInputType())
                 && !(GaiaApp.module().isLoggedInFB())) {
			// Profile pictures are picked here only when not logged in; otherwise start() shows
			// the logged-in picture instead.
			touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 0);
		
		} else if (article.isUserField(FieldName.PHOTO) && !TextViewUtils.isNullKeyboard(article.getInputType())) {
			touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 0);

		} else if (article.isUserField(FieldName.VIDEO) && !TextViewUtils.isNullKeyboard(article.getInputType())) {
			touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 1);

		} else if (article.isCheckBoxField()) {
			// Checkbox and radio touch nodes also carry the article's pageNumber.
			touchNode = new TouchNodeCheckBox(childRect, 1, deep,
					(FieldCheckBox) article.m.singleUserField, article.m.pageNumber);

		} else if (article.isRadioButtonField()) {
			touchNode = new TouchNodeRadioButton(childRect, 1, deep,
					(FieldRadioButton) article.m.singleUserField, article.m.pageNumber);

		} else if (article.isPickerUserField() && article.m.userFieldHint != null) {
			// A picker needs a hint to get a touch node.
			touchNode = new TouchNodePick(childRect, 1, deep, (FieldPicker) article.m.singleUserField, 4);

		}else if (article.isSelectPlaceUserField()) {
            touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 3);
		
		}else if (article.dataType == 2) {
			// Data type 2 opens a combo page unless this page is itself a combo box. It needs a
			// combo parent id and no COMBO_DROP_DOWN command article; otherwise no touch node is
			// made.
			if (article.page.b.isComboBox) {
				touchNode = new TouchNodeSelectPageComboBox(childRect, 1, deep, article);
			} else if (article.findCommandArticle(Command.COMBO_DROP_DOWN) == null && article.b.comboParentId != null) {
				int comboPageNumber = Template.getComboBoxPageId(article);

				touchNode = TouchNodeOpenClose.createOpenPage(childRect, 1,deep, comboPageNumber, article.m.forgetCollection);
				((TouchNodeOpenClose) touchNode).newId = article.b.comboParentId;
				((TouchNodeOpenClose) touchNode).updateBaseValues = true;
			}

		} else if (article.m.linkTo == 2) { // link to next page

			// The counter is shared on the parent, so each next-page article targets one page
			// beyond the previous one.
			parent.mPageNumberCounter++;

			touchNode = new TouchNodeOpenPage(childRect, 1, deep, parent.mPageNumberCounter);

		} else if (article.m.linkTo == 3) {
			// Counts per link id starting from 0, so the first article linking to a panel gets 1
			// and the second gets 2. The stored count is read back in start().
			int pageNumber = parent.mLinkToPanelCount.get(article.link, 0) + 1;
			parent.mLinkToPanelCount.put(article.link, pageNumber);

			touchNode = new TouchNodeScrollPanelNumber(childRect, 1, deep, article.link, article.b.linkedPanelArticle, pageNumber);
			((TouchNodeScrollPanelNumber) touchNode).linkToAnotherPage = article.b.linkToAnotherPage;

		} else if (article.m.articleType == 2) {

			// Only the command paths and the linkTo 0 open page are returned as the command node;
			// the other touch nodes are just added.
			touchNode = PageUITree.createCommandTouchNode(new CommandNodeBody(article, article.m.command, childRect, deep, getTouchNodeScrollPage()));
			commandNode = touchNode;

		} else if (article.b.isCmdTagText) {

			touchNode = PageUITree.createCommandTouchNode(new CommandNodeBody(article, Command.INTERNET_LINK_INTERNAL, childRect, deep, getTouchNodeScrollPage()));
			commandNode = touchNode;

		} else if (article.link != -1) {

			// Other linkTo values with a link set fall through here and get no touch node.
			if (article.m.linkTo == 0) {

				touchNode = TouchNodeOpenClose.createOpenPage(childRect, 1,deep, article.link, article.m.forgetCollection);

				((TouchNodeOpenClose) touchNode).updateBaseValues = true;
				((TouchNodeOpenClose) touchNode).newId = article.id;
				((TouchNodeOpenClose) touchNode).newCollection = article.getFirstCollection();
				((TouchNodeOpenClose) touchNode).animationSpeed = article.m.animationSpeed;
				// The open-page node counts as the command node, so drawing nodes with a focus
				// state can register as its click nodes.
				commandNode = touchNode;

			} else if (article.m.linkTo == 1) {

				touchNode = new TouchNodeReplaceArticle(childRect, 1, deep, article.link, article.b.linkedPanelArticle, article.id);
			}
		}

		// createCommandTouchNode may return null, which is why this null check exists.
		if (touchNode != null) {
			addTouchNode(touchNode);
		}

		// Command buttons may add a second command node for their long-press command, with event
		// 256.
		if (article.m.articleType == 2 && article.m.commandLong != Command.NO_COMMAND) {
			CommandNodeBody commandNodeBody = new CommandNodeBody(article, article.m.commandLong, childRect, deep, getTouchNodeScrollPage());
			commandNodeBody.event = 256;

			TouchNode longTouchNode = PageUITree.createCommandTouchNode(commandNodeBody);
			if (longTouchNode != null) {
				addTouchNode(longTouchNode);
			}
		}

		// Enlarge handling applies only to tagType 1 articles with tag text and enlargeAllowed
		// set.
		if (article.m.enlargeAllowed != 0 && article.b.tagText != null) {
			if (article.tagType == 1) {
				int enlargeMethod = article.page.model.m.enlargeMethod;

				// The item image counts as empty when the article is not a command button and has
				// no link.
				boolean itemImageEmpty = 2 != article.m.articleType && article.link == -1;

				// Flag bits from enlargeMethod: bit 2 gives 1 but only for an empty item image,
				// bit 1 gives 2, and bit 4 gives 4. For example, method 3 on an unlinked type 0
				// article gives 3, while method 2 on a linked article gives 0, so no node is
				// added.
				int flag = 0;

				if (itemImageEmpty && (enlargeMethod & 2) > 0) {
					flag |= 1;
				}
				if ((enlargeMethod & 1) > 0) {
					flag |= 2;
				}
				if ((enlargeMethod & 4) > 0) {
					flag |= 4;
				}

				if (flag > 0) {
					TouchNodeImage touchNodeImage = createTouchImageNode(article, childRect, flag, deep, article.b.tagText.toString());
					addTouchNode(touchNodeImage);
				}
			}
		}

		return commandNode;
	}

	/**
	 * Strips at most one trailing dash, so "a--" becomes "a-". The article parameter hides the
	 * field of the same name.
	 */
	private TouchNodeImage createTouchImageNode(Article article, Rect rect, int flag, int deep, String url) {
		// strip a trailing dash from the url
		if (url.endsWith("-")) {
			url = url.substring(0, url.length() - 1);
		}

		return new TouchNodeImage(rect, flag, deep, url, article.id);
	}

	private void updateBackgroundText(UINodeTextBase uiNodeText, Article article, boolean enableTrunc) {
		// displayMode selects at most one of ellipsis (5), truncate (4) and scroll (2), and all
		// three stay false when truncation is disabled.
		uiNodeText.ellipsis = enableTrunc && article.m.displayMode == 5;
		uiNodeText.truncate = enableTrunc && article.m.displayMode == 4;
		uiNodeText.alignment = article.m.textAlignment;
		uiNodeText.scroll = enableTrunc && article.m.displayMode == 2;
		
		// Falls back to the model's default font when the article has none.
		uiNodeText.textStyle = article.m.fontStyle != null ? article.m.fontStyle : article.page.model.defaultFontStyle;
		// The page text zoom is used only when enlargeAllowed is 1; otherwise the zoom is fixed at
		// 1.0.
		uiNodeText.textZoom = article.m.enlargeAllowed == 1 ? getCalcPage().textZoom : 1.0f;

		uiNodeText.paddings = article.m.padding;
	}

	/**
	 * Every node added through here gets download-visibility data. Nodes placed straight into a
	 * childs list, like the autoplay player and scrolled text, do not.
	 */
	@Override
	void addUINode(UINode uiNode) {
		super.addUINode(uiNode);

		checkDownloadVisibility(uiNode);
	}

	@Override
	void addTouchNode(TouchNode touchNode) {
		super.addTouchNode(touchNode);

		// Each touch node is stamped with this article's id after the base class adds it.
		touchNode.articleId = article.id;

		checkDownloadVisibility(touchNode);
	}

	/**
	 * Acts only when bit 2 of parentVisibilityFlag is set. Articles on pages with media downloads
	 * get type 2 keyed by article id. Otherwise a template address, then an epub address, gives
	 * type 0 keyed by that address, and with neither the type is 1 with no key set.
	 */
	private void checkDownloadVisibility(ExternalVisibility visibilityNode) {
		if ((parentVisibilityFlag & 2) > 0) {
			if (article.page.m.hasMediaDownloads) {
				visibilityNode.downloadType = 2;
				visibilityNode.downloadKey = article.id;
			} else {
				// Runs before b.templateUrl is read.
				article.checkOnTemplateUrl();

				if (article.b.templateUrl != null) {
					visibilityNode.downloadType = 0;
					visibilityNode.downloadKey = article.b.templateUrl.url;

				} else if (article.b.epubUrl != null) {
					visibilityNode.downloadType = 0;
					visibilityNode.downloadKey = article.b.epubUrl.url;

				} else {
					visibilityNode.downloadType = 1;
				}
			}
		}
	}

	/**
	 * Registers the drawing node with the command touch node only when a command node exists, the
	 * command is not in the excluded list, a plugin command does not override click focus, and the
	 * node has a focus state. Callers must therefore set haveFocusState before calling it.
	 */
	private void checkClickNode(UINode uiNode) {
		if (commandTouchNode != null
				&& article.m.command != Command.NO_COMMAND && article.m.command != Command.SCROLL_TO_PANEL && article.m.command != Command.SHOW_HIDE_PANEL
				&& article.m.command != Command.PLAY_BACKGROUND && article.m.command != Command.PLAY_FOREGROUND
				&& article.m.command != Command.PLAY_PAUSE && article.m.command != Command.PLAY_RESUME
				&& article.m.command != Command.DOWNLOAD_MEDIA
				&& article.m.command != Command.TOGGLE_FAVOURITES && article.m.command != Command.TOGGLE_BOOKMARK
				&& article.m.command != Command.SWITCH_PAGE_GROUP
				&& !(article.m.command == Command.PLUGIN && article.m.plugIn != null && article.m.plugIn.overrideClickFocus())
				&& uiNode.haveFocusState) {
			commandTouchNode.addClickNode(uiNode);
		}
	}
}
