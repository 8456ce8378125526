package com.cybetec.ui.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cybetec.Config;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.TemplateUrl;
import com.cybetec.start.AppHost;
import com.cybetec.ui.container.draw.DrawCheckBox;
import com.cybetec.ui.container.draw.DrawIndicatorColor;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.view.ViewFieldText;
import com.cybetec.ui.container.view.ViewMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Page nodes that are shown by views and painters of their own: a page with a check box, a combo,
 * a picker, a page indicator and a map panel, started from the app's start on content of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeViewsTest {

    private static final String PAGE = "<Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"100\" Width=\"320\" Height=\"480\">"
            + "<Article ArticleType=\"3\" IndicatorType=\"0\" BorderColor=\"#C03030\" Align=\"0\" Width=\"100\" Height=\"14\"/>"
            + "<Article UserField=\"!Checkbox1\" UserFields=\"!Checkbox1\" Align=\"0\" Width=\"300\" Height=\"40\"/>"
            + "<Article UserField=\"!Country\" UserFields=\"!Country\" Align=\"0\" Width=\"300\" Height=\"40\"/>"
            + "<Article UserField=\"!Birthday\" UserFields=\"!Birthday\" UserFieldHint=\"Birthday\" Align=\"0\" Width=\"300\" Height=\"40\"/>"
            + "<Panel ID=\"110\" PanelType=\"4\" Align=\"0\" Width=\"300\" Height=\"60\"/>"
            + "</Panel></Page><Page ID=\"2\" Number=\"2\" Type=\"0\"><Panel ID=\"200\" Width=\"320\" Height=\"480\"/></Page>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHost mHost;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost();
        File content = mFolder.newFolder("content");
        copy(AppHost.CONTENT, content);
        File template = new File(content, "devices/alarab/alarab/ea004d37-2fca-4443-adea-cb26faad6799/1/published/template.xml");
        String xml = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
        xml = xml.substring(0, xml.indexOf("<Pages>") + 7) + PAGE + xml.substring(xml.indexOf("</Pages>"));
        Files.write(template.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        mServer = new ContentServer(content, 0);
        Config.setServicesHost(mServer.getHost());
        TemplateUrl.setDefaultTemplate(null);
    }

    @After
    public void tearDown() {
        mHost.stop();
        mServer.stop();
    }

    @Test
    public void eachNodeShowsAndATapOnTheCheckBoxChangesItsField() {
        mHost.start();
        View root = mHost.activity().getWindow().getDecorView();
        DrawCheckBox checkBox = find(root, DrawCheckBox.class);
        DrawIndicatorColor indicator = find(root, DrawIndicatorColor.class);
        assertNotNull(checkBox);
        assertNotNull(indicator);
        List<ViewFieldText> fields = views(root, ViewFieldText.class);
        assertEquals(2, fields.size());
        // the combo names its hint while nothing is chosen, the picker its hint
        assertEquals("Select", fields.get(0).getText().toString());
        assertEquals("Birthday", fields.get(1).getText().toString());
        assertEquals(1, views(root, ViewMap.class).size());

        FieldCheckBox field = (FieldCheckBox) FieldManager.getInstance().getField(FieldName.CHECKBOX_1);
        assertFalse(field.isChecked());
        tapRect(root, checkBox.getRect());
        assertTrue(field.isChecked());
        tapRect(root, checkBox.getRect());
        assertFalse(field.isChecked());

        // a tap on the combo opens its choice dialog; the item chosen there shows in the combo
        int[] at = new int[2];
        fields.get(0).getLocationOnScreen(at);
        mHost.tap(at[0] + 10, at[1] + 10);
        ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        String chosen = list.getAdapter().getItem(1).toString();
        list.performItemClick(null, 1, 1);
        mHost.settle();
        assertEquals(chosen, fields.get(0).getText().toString());
    }

    /** A tap in the middle of a painter's rect, in the coordinates of the container that draws it. */
    private void tapRect(View root, android.graphics.Rect rect) {
        UIContainerView container = owner(root, DrawCheckBox.class);
        int[] at = new int[2];
        container.getLocationOnScreen(at);
        mHost.tap(at[0] + rect.centerX(), at[1] + rect.centerY());
    }

    private static <T extends DrawObjectBase> T find(View view, Class<T> type) {
        UIContainerView container = owner(view, type);
        if (container != null) {
            for (DrawObjectBase painter : container.painters) {
                if (type.isInstance(painter)) {
                    return type.cast(painter);
                }
            }
        }
        return null;
    }

    private static UIContainerView owner(View view, Class<?> type) {
        if (view instanceof UIContainerView) {
            for (DrawObjectBase painter : ((UIContainerView) view).painters) {
                if (type.isInstance(painter)) {
                    return (UIContainerView) view;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            UIContainerView found = owner(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> result = new ArrayList<T>();
        if (type.isInstance(view)) {
            result.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            result.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return result;
    }

    private static void copy(File from, File to) throws Exception {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }
}
