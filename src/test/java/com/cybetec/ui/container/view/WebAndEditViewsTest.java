/*
 * Robolectric tests for the web and edit-field views that BasePageContainerView creates from
 * nodes. The web test loads pages through MyWebView and pushes each URL into the shadow's history
 * by hand, then walks back and forward through them. The edit test checks that ViewFieldEditText
 * writes typed text into its FieldCommon and that the panel's clear button empties the field.
 */
package com.cybetec.ui.container.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;

import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeWeb;
import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.BasePageContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebAndEditViewsTest {

    /** The views of a page container built from its root node, as a page lays it out. */
    private static BasePageContainerView build(UINodeContainer root) {
        // The page is null here, so only the node tree shapes the views.
        BasePageContainerView view = new BasePageContainerView(RuntimeEnvironment.getApplication(), null, root, null);
        view.createViews();
        return view;
    }

    /** Loads a page; the shadow's history keeps it as the engine would. */
    private static void load(MyWebView web, String url) {
        // The URL is read back after loading, so the history holds the form the view actually
        // stored.
        web.loadHttpUrl(url);
        shadowOf(web).pushEntryToHistory(web.getUrl());
    }

    @Test
    public void webViewGoesBackAndForwardThroughItsPages() {
        UINodeContainer root = new UINodeContainer(new Rect(0, 0, 480, 800), null, 0, null);
        UINodeWeb node = new UINodeWeb(new Rect(0, 0, 480, 800), root, 1, null);
        node.url = "example.org/a";
        root.childs.add(node);

        // As MagPageViewContainer's browser commands find it.
        ViewWeb viewWeb = ContainerUtils.findWebView(build(root));
        MyWebView web = viewWeb.getWeb();
        assertEquals("http://example.org/a", web.getUrl());
        // The first page goes into history, so later back steps can return to it.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // With only one entry there is nothing to go back to, so onBackPressed reports false.
        assertFalse(viewWeb.onBackPressed());

        load(web, "example.org/b");
        load(web, "https://example.org/c");
        // The history is a, b, c, so going back from c lands on b, and c stays ahead as a forward
        // entry.
        web.goBack();
        assertEquals("http://example.org/b", web.getUrl());
        assertTrue(web.canGoForward());
        web.goForward();
        assertEquals("https://example.org/c", ContainerUtils.getWebUrl(viewWeb));
        // The two back presses go from c to b and from b to a, and each returns true because it
        // moved.
        assertTrue(viewWeb.onBackPressed());
        assertTrue(viewWeb.onBackPressed());
        assertEquals("http://example.org/a", web.getUrl());
        assertFalse(web.canGoBack());
    }

    @Test
    public void editFieldWritesWhatIsTypedIntoItsField() {
        // The field is set to old before the views exist, so the edit text must pick up the value
        // when it is built.
        FieldCommon field = FieldManager.getInstance().getCommonField("!Nickname");
        field.setValue("old");
        UINodeContainer root = new UINodeContainer(new Rect(0, 0, 480, 800), null, 0, null);
        UINodeCartFieldEdited node = new UINodeCartFieldEdited(new Rect(0, 0, 300, 40), root, 1, null);
        node.field = field;
        node.inputType = InputType.TYPE_CLASS_TEXT;
        root.childs.add(node);

        BasePageContainerView page = build(root);
        // Setting the page as the activity's content attaches it, so the edit text can take focus
        // below.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(page);
        // The edit node is root's only child, so its panel is the page's first child view.
        ViewEditTextPanel panel = (ViewEditTextPanel) page.getChildAt(0);
        ViewFieldEditText edit = panel.getEditText();
        assertEquals("old", edit.getText().toString());

        edit.setText("Bobby");
        // Typed text reaches the field at once, with no focus change or commit step.
        assertEquals("Bobby", field.getString());
        edit.requestFocus();
        // With focus and the text Bobby in place, the clear button is shown.
        assertEquals(View.VISIBLE, panel.xButton.getVisibility());
        // The clear button empties the field.
        panel.xButton.performClick();
        // Clearing leaves the field null, not an empty string, and hides the button again.
        assertNull(field.getString());
        assertEquals(View.GONE, panel.xButton.getVisibility());
    }
}
