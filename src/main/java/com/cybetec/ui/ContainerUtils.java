package com.cybetec.ui;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.calc.node.ui.UINodeContainerPanel;
import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.container.CoverFlowItemView;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.ui.container.view.PDFDrawView;
import com.cybetec.ui.container.view.ViewEditTextPanel;
import com.cybetec.ui.container.view.ViewVideo;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.coverflow.CoverFlow;
import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Helpers that walk a tree of page views: the views and, for every container, the painters drawn
 * on it.
 */
public class ContainerUtils {

    /**
     * Told of each view and painter of a tree; returning true stops the walk.
     */
    private interface Visitor {
        boolean visit(Object item);
    }

    /**
     * An edit box with the node it was made from.
     */
    private static class EditField {
        final ViewEditTextPanel view;
        final UINodeCartFieldEdited node;

        EditField(ViewEditTextPanel view, UINodeCartFieldEdited node) {
            this.view = view;
            this.node = node;
        }
    }

    /**
     * Walks the view, its painters and everything inside it, depth first. With skipHidden, views
     * that are not VISIBLE are left out with their insides. True when a visitor stopped the walk.
     */
    private static boolean walk(View view, boolean skipHidden, Visitor visitor) {
        if (view == null || skipHidden && view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (visitor.visit(view)) {
            return true;
        }
        if (view instanceof UIContainerView) {
            // a copy, as a painter may change the list
            for (Object painter : new ArrayList<Object>(((UIContainerView) view).painters)) {
                if (visitor.visit(painter)) {
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (walk(group.getChildAt(i), skipHidden, visitor)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void walk(View view, Visitor visitor) {
        walk(view, false, visitor);
    }

    /**
     * Whether the view and every parent up to root are VISIBLE.
     */
    private static boolean isShownIn(View view, View root) {
        View v = view;
        while (v != null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (v == root) {
                return true;
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    /**
     * The edit boxes of the tree. A container adds one edit panel for each edit node, in node
     * order, so its panels and its edit nodes pair up by position.
     */
    private static List<EditField> findEditFields(View root) {
        final List<EditField> result = new ArrayList<EditField>();
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof UIContainerView) {
                    UIContainerView container = (UIContainerView) item;
                    List<UINodeCartFieldEdited> nodes = new ArrayList<UINodeCartFieldEdited>();
                    for (UINode node : container.getNode().childs) {
                        if (node instanceof UINodeCartFieldEdited) {
                            nodes.add((UINodeCartFieldEdited) node);
                        }
                    }
                    int index = 0;
                    for (int i = 0; i < container.getChildCount() && index < nodes.size(); i++) {
                        View child = container.getChildAt(i);
                        if (child instanceof ViewEditTextPanel) {
                            result.add(new EditField((ViewEditTextPanel) child, nodes.get(index++)));
                        }
                    }
                }
                return false;
            }
        });
        return result;
    }

    /**
     * The fields a node shows: edit boxes, check boxes, radio buttons, pickers and combo boxes.
     */
    private static FieldBase getNodeField(UINode node) {
        if (node instanceof UINodeCartFieldEdited) {
            return ((UINodeCartFieldEdited) node).field;
        } else if (node instanceof UINodeCheckbox) {
            return ((UINodeCheckbox) node).field;
        } else if (node instanceof UINodeRadioButton) {
            return ((UINodeRadioButton) node).field;
        } else if (node instanceof UINodePicker) {
            return ((UINodePicker) node).field;
        } else if (node instanceof UINodeComboBox && ((UINodeComboBox) node).combo instanceof FieldBase) {
            return (FieldBase) ((UINodeComboBox) node).combo;
        }
        return null;
    }

    /**
     * Shows the field's value in the edit box again, also in a focused box (what is typed there is
     * the value already).
     */
    private static void showFieldValue(EditField field) {
        EditText editText = field.view.getEditText();
        String value = field.node.field.getValueString(field.node.product);
        if (!TextUtils.equals(editText.getText(), value == null ? "" : value)) {
            editText.setText(value);
        }
    }

    private static void invalidateContainers(View root) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof UIContainerView) {
                    ((UIContainerView) item).invalidate();
                }
                return false;
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------------

    /**
     * Tells every view and painter of the tree that its page is deleted.
     */
    public static void delete(View root) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof ILifeCycle) {
                    ((ILifeCycle) item).onDelete();
                }
                return false;
            }
        });
    }

    public static void pause(View root) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof ILifeCycle) {
                    ((ILifeCycle) item).onPause();
                }
                return false;
            }
        });
    }

    public static void resume(View root) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof ILifeCycle) {
                    ((ILifeCycle) item).onResume();
                }
                return false;
            }
        });
    }

    /**
     * Tells the shown views and painters that they came on screen, or all of them that they left
     * it; content shown only on screen is loaded or freed.
     */
    public static void onScreenChanged(View root, final boolean onScreen) {
        walk(root, onScreen, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof IScreenChanged) {
                    ((IScreenChanged) item).onScreenChanged(onScreen);
                }
                return false;
            }
        });
    }

    /**
     * Tells the views of a page that the page got the focus; byUser when the user opened it.
     */
    static void focusObtained(View root, final boolean byUser) {
        walk(root, true, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof IFocus) {
                    ((IFocus) item).onFocusObtained(false, byUser);
                }
                return false;
            }
        });
    }

    /**
     * Tells the views and painters that follow a linked panel that it shows another page.
     */
    static void linkedPanelChanged(View root, final int panelId, final int pageNumber, final int order,
                                   final String articleId) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof ILinkToPanel) {
                    ((ILinkToPanel) item).onLinkedPanelChanged(panelId, pageNumber, order, articleId);
                }
                return false;
            }
        });
        invalidateContainers(root);
    }

    /**
     * Tells the views and painters whose focus follows a dynamic object (a DynamicFocus id) that
     * it changed, and redraws the containers.
     */
    public static void dynamicFocusChanged(View root, final int state) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof IDynamicFocusView) {
                    ((IDynamicFocusView) item).onDynamicFocusChanged(state);
                }
                return false;
            }
        });
        invalidateContainers(root);
    }

    // ---------------------------------------------------------------------------------------------
    // Finding views
    // ---------------------------------------------------------------------------------------------

    /**
     * The first flipper of the tree.
     */
    public static FlipperContainerView findFlipper(View root) {
        final FlipperContainerView[] result = new FlipperContainerView[1];
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof FlipperContainerView) {
                    result[0] = (FlipperContainerView) item;
                    return true;
                }
                return false;
            }
        });
        return result[0];
    }

    public static FlipperContainerView findFlipper(View root, int panelId) {
        return findFlipper(root, null, panelId, null);
    }

    /**
     * The flipper of the panel (and of its article when one is given). When several match, the
     * one on the touch node's page wins.
     */
    public static FlipperContainerView findFlipper(View root, final TouchNode node, final int panelId,
                                                   final String panelArticle) {
        final List<FlipperContainerView> found = new ArrayList<FlipperContainerView>();
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof FlipperContainerView) {
                    FlipperContainerView flipper = (FlipperContainerView) item;
                    if (flipper.getPanelId() == panelId
                            && (panelArticle == null || panelArticle.equals(flipper.getPanelArticle()))) {
                        found.add(flipper);
                    }
                }
                return false;
            }
        });
        if (node != null && node.fromPage != null) {
            for (FlipperContainerView flipper : found) {
                if (flipper.getPageView().getPage() == node.fromPage) {
                    return flipper;
                }
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The nearest flipper above the view whose panel id is checkMode; when none has that id, the
     * nearest flipper.
     */
    public static FlipperContainerView findFlipperUp(View view, int checkMode) {
        FlipperContainerView nearest = null;
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent != null) {
            if (parent instanceof FlipperContainerView) {
                FlipperContainerView flipper = (FlipperContainerView) parent;
                if (flipper.getPanelId() == checkMode) {
                    return flipper;
                }
                if (nearest == null) {
                    nearest = flipper;
                }
            }
            parent = parent.getParent();
        }
        return nearest;
    }

    public static SimplePanelContainerView findPanel(View root, final int panelId) {
        return findShowHidePanel(root, panelId, null);
    }

    /**
     * The container of the panel that can be shown and hidden in place; a given article must
     * match too.
     */
    public static SimplePanelContainerView findShowHidePanel(View root, final int panelId, final String panelArticle) {
        final SimplePanelContainerView[] result = new SimplePanelContainerView[1];
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof SimplePanelContainerView) {
                    SimplePanelContainerView panel = (SimplePanelContainerView) item;
                    if (panel.getPanelId() == panelId
                            && (panelArticle == null || panelArticle.equals(panel.getPanelArticle()))) {
                        result[0] = panel;
                        return true;
                    }
                }
                return false;
            }
        });
        return result[0];
    }

    public static ScrollContainerView findScroll(View root, final int panelId) {
        final ScrollContainerView[] result = new ScrollContainerView[1];
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof ScrollContainerView && ((ScrollContainerView) item).getPanelId() == panelId) {
                    result[0] = (ScrollContainerView) item;
                    return true;
                }
                return false;
            }
        });
        return result[0];
    }

    /**
     * The cover flow of the carousel panel: its items are the panel's cards.
     */
    public static CoverFlow findCoverFlow(View root, final int panelId) {
        final CoverFlow[] result = new CoverFlow[1];
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof CoverFlowItemView) {
                    UINode carousel = ((CoverFlowItemView) item).getNode().parentNode;
                    if (carousel instanceof UINodeContainerPanel && ((UINodeContainerPanel) carousel).panelId == panelId) {
                        result[0] = (CoverFlow) ((View) item).getParent();
                        return true;
                    }
                }
                return false;
            }
        });
        return result[0];
    }

    public static ViewWeb findWebView(View root) {
        final ViewWeb[] result = new ViewWeb[1];
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof ViewWeb) {
                    result[0] = (ViewWeb) item;
                    return true;
                }
                return false;
            }
        });
        return result[0];
    }

    /**
     * The address shown by the first web view of the tree, or null.
     */
    public static String getWebUrl(View root) {
        ViewWeb webView = findWebView(root);
        return webView != null && webView.getWeb() != null ? webView.getWeb().getUrl() : null;
    }

    public static void fitPdfByWidth(View root) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof PDFDrawView) {
                    ((PDFDrawView) item).fitByWidth();
                }
                return false;
            }
        });
    }

    public static void fitPdfByPage(View root) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof PDFDrawView) {
                    ((PDFDrawView) item).fitByPage();
                }
                return false;
            }
        });
    }

    /**
     * Starts the video view made from the node, when the tree has it.
     */
    public static void playVideo(View root, final UINodeVideo node) {
        final ViewVideo[] result = new ViewVideo[1];
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof ViewVideo && ((ViewVideo) item).getNode() == node) {
                    result[0] = (ViewVideo) item;
                    return true;
                }
                return false;
            }
        });
        if (result[0] != null) {
            result[0].play();
        } else {
            LogSystem.d("no video view to play");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Positions and touches
    // ---------------------------------------------------------------------------------------------

    /**
     * Sets point to the view's position in the parent's content, through the views between them
     * and their scroll offsets.
     */
    public static void getViewPosInContainer(ViewGroup parent, View view, Point point) {
        int x = 0;
        int y = 0;
        View v = view;
        while (v != null && v != parent) {
            x += v.getLeft();
            y += v.getTop();
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
            if (v != null && v != parent) {
                x -= v.getScrollX();
                y -= v.getScrollY();
            }
        }
        point.set(x, y);
    }

    /**
     * The events of the touch nodes under the point (in the container's content) in every shown
     * container inside it, or-ed together.
     */
    public static int getChildrenTouchEvents(ViewGroup container, int x, int y) {
        int result = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || x < child.getLeft() || x >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            int childX = x - child.getLeft() + child.getScrollX();
            int childY = y - child.getTop() + child.getScrollY();
            if (child instanceof UIContainerView) {
                for (TouchNode node : ((UIContainerView) child).getNode().touchChilds) {
                    if (node.active && node.rect.contains(childX, childY)) {
                        result |= node.event;
                    }
                }
            }
            if (child instanceof ViewGroup) {
                result |= getChildrenTouchEvents((ViewGroup) child, childX, childY);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------

    /**
     * Unchecks the check boxes of the group.
     */
    public static void resetCheckboxes(View root, final int group) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof UIContainerView) {
                    for (TouchNode node : ((UIContainerView) item).getNode().touchChilds) {
                        if (node instanceof TouchNodeCheckBox && ((TouchNodeCheckBox) node).group == group
                                && ((TouchNodeCheckBox) node).field != null) {
                            ((TouchNodeCheckBox) node).field.setChecked(false);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows the field values again in the views of the field with the key, or of every field when
     * key is null. A focused edit box keeps what is being typed.
     */
    public static void updateUserFields(View root, final String key) {
        for (EditField field : findEditFields(root)) {
            if (key == null || field.node.field.is(key)) {
                showFieldValue(field);
            }
        }
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof IFieldView && (key == null || ((IFieldView) item).hasKey(key))) {
                    ((IFieldView) item).onUpdate();
                }
                return false;
            }
        });
        invalidateContainers(root);
    }

    /**
     * Whether the tree shows a field with the key; with visible, only a field whose view and
     * parents are all shown counts.
     */
    public static boolean isKeyFieldDisplayed(final View root, final String key, final boolean visible) {
        if (root == null || key == null) {
            return false;
        }
        for (EditField field : findEditFields(root)) {
            if (field.node.field.is(key)) {
                if (!visible || isShownIn(field.view, root)) {
                    return true;
                }
            }
        }
        return walk(root, false, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof IFieldView && ((IFieldView) item).hasKey(key)) {
                    return !visible || isShownIn((View) item, root);
                }
                if (item instanceof UIContainerView) {
                    UIContainerView container = (UIContainerView) item;
                    for (UINode node : container.getNode().childs) {
                        FieldBase field = getNodeField(node);
                        if (field != null && !(node instanceof UINodeCartFieldEdited) && field.is(key)) {
                            if (!visible || isShownIn(container, root)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Whether an edit box of the tree is being typed in (has the focus).
     */
    public static boolean areActiveEditableUserFields(View root) {
        for (EditField field : findEditFields(root)) {
            if (field.view.getEditText().isFocused()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the values of the edit boxes that have a valid mask (a regular expression) and adds
     * the name (hint, else field name) of each one that fails to result. onlyShown leaves out the
     * boxes that are not shown; allowEmpty lets an empty value pass.
     */
    public static void checkFields(View root, boolean onlyShown, boolean allowEmpty, List<String> result) {
        if (root == null) {
            return;
        }
        for (EditField field : findEditFields(root)) {
            UINodeCartFieldEdited node = field.node;
            if (node.validMask == null || onlyShown && !isShownIn(field.view, root)) {
                continue;
            }
            String value = node.field.getValueString(node.product);
            boolean valid;
            if (TextUtils.isEmpty(value)) {
                valid = allowEmpty;
            } else {
                try {
                    valid = Pattern.compile(node.validMask).matcher(value).matches();
                } catch (PatternSyntaxException e) {
                    // a mask that is no expression only asks for a value
                    valid = true;
                }
            }
            if (!valid) {
                String name = node.hint != null ? node.hint : node.field.displayName;
                if (!result.contains(name)) {
                    result.add(name);
                }
            }
        }
    }

    /**
     * Adds the fields of the tree that an upload sends, each once: those of the edit boxes, check
     * boxes, radio buttons, pickers and combo boxes, and those of the field views, which first pass
     * their values on.
     */
    public static void prepareUpload(View root, final List<FieldBase> fields) {
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof UIContainerView) {
                    for (UINode node : ((UIContainerView) item).getNode().childs) {
                        FieldBase field = getNodeField(node);
                        if (field != null && !fields.contains(field)) {
                            fields.add(field);
                        }
                    }
                } else if (item instanceof IFieldView) {
                    IFieldView view = (IFieldView) item;
                    view.passField(true);
                    FieldBase field = view.getFieldToUpload();
                    if (field != null && !fields.contains(field)) {
                        fields.add(field);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clears the fields marked to be cleared after an upload and shows them empty.
     */
    public static void clearFieldsOnUpload(View root) {
        clearFields(root, true);
    }

    /**
     * Clears the fields marked to be cleared when their page opens and shows them empty.
     */
    public static void clearFieldsOnPageOpen(View root) {
        clearFields(root, false);
    }

    private static void clearFields(View root, final boolean onUpload) {
        if (root == null) {
            return;
        }
        walk(root, new Visitor() {
            @Override
            public boolean visit(Object item) {
                if (item instanceof UIContainerView) {
                    for (UINode node : ((UIContainerView) item).getNode().childs) {
                        FieldBase field = getNodeField(node);
                        if (field != null && (onUpload ? node.clearOnUpload : node.clearOnPageOpen)) {
                            field.clear();
                        }
                    }
                } else if (item instanceof IFieldView) {
                    if (onUpload) {
                        ((IFieldView) item).clearFieldOnUpload();
                    } else {
                        ((IFieldView) item).clearFieldOnPageOpen();
                    }
                }
                return false;
            }
        });
        for (EditField field : findEditFields(root)) {
            if (onUpload ? field.node.clearOnUpload : field.node.clearOnPageOpen) {
                showFieldValue(field);
            }
        }
        invalidateContainers(root);
    }
}
