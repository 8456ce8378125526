package com.cybetec.ui.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.media1.MediaManager;
import com.cybetec.start.AppHost;
import com.cybetec.ui.container.draw.DrawCheckBox;
import com.cybetec.ui.container.draw.DrawIndicatorColor;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.view.ViewFieldText;
import com.cybetec.ui.container.view.ViewMap;
import com.cybetec.ui.container.view.ViewNowPlaying;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Page nodes that are shown by views and painters of their own, started from the app's start on
 * content of its own: a page with a check box, a combo, a picker, a page indicator and a map
 * panel; a page with an auto-play article and a now-playing indicator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NodeViewsTest {

    private static final String SONG = "http://media.test/song.mp3";

    /** Tags and records added to the start content's template. */
    private static final String HEAD = "<Tag TagID=\"7\" Name=\"Audio\" Type=\"3\"/><_song T3=\"Song\" T7=\"" + SONG + "\"/>";

    /** Page 1 with the field nodes, an indicator and a map; page 2 with an auto-play article. */
    private static final String PAGES = "<Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"100\" Width=\"320\" Height=\"480\">"
            + "<Article ArticleType=\"3\" IndicatorType=\"0\" BorderColor=\"#C03030\" Align=\"0\" Width=\"100\" Height=\"14\"/>"
            + "<Article UserField=\"!Checkbox1\" UserFields=\"!Checkbox1\" Align=\"0\" Width=\"300\" Height=\"40\"/>"
            + "<Article UserField=\"!Country\" UserFields=\"!Country\" Align=\"0\" Width=\"300\" Height=\"40\"/>"
            + "<Article UserField=\"!Birthday\" UserFields=\"!Birthday\" UserFieldHint=\"Birthday\" Align=\"0\" Width=\"300\" Height=\"40\"/>"
            + "<Panel ID=\"110\" PanelType=\"4\" Align=\"0\" Width=\"300\" Height=\"60\"/>"
            + "</Panel></Page><Page ID=\"2\" Number=\"2\" Type=\"0\"><Panel ID=\"200\" Width=\"320\" Height=\"480\">"
            + "<Article ArticleType=\"2\" ArticleID=\"song\" TagID=\"7\" Command=\"play_background\" AutoPlay=\"1\" Align=\"0\" Width=\"300\" Height=\"40\"/>"
            + "<Article ArticleType=\"3\" IndicatorType=\"6\" ArticleID=\"song\" FontStyle=\"1\" Align=\"0\" Width=\"40\" Height=\"40\"/>"
            + "</Panel></Page>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHost mHost;

    /**
     * Serves the start content with HEAD added to its template and PAGES in place of its pages,
     * and starts the app on it.
     */
    private View start() throws Exception {
        String xml = new String(Files.readAllBytes(new File(AppHost.CONTENT, AppHost.PUBLISHED + "template.xml").toPath()), StandardCharsets.UTF_8);
        xml = xml.substring(0, xml.indexOf("<Pages>")) + HEAD + "<Pages>" + PAGES + xml.substring(xml.indexOf("</Pages>"));
        mHost = new AppHost(AppHost.content(mFolder.newFolder("content"), xml, null));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(SONG)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        mHost.start();
        return mHost.activity().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.stop();
        }
    }

    @Test
    public void eachNodeShowsAndATapOnTheCheckBoxChangesItsField() throws Exception {
        View root = start();
        DrawCheckBox checkBox = find(root, DrawCheckBox.class);
        DrawIndicatorColor indicator = find(root, DrawIndicatorColor.class);
        assertNotNull(checkBox);
        assertNotNull(indicator);
        List<ViewFieldText> fields = AppHost.views(root, ViewFieldText.class);
        assertEquals(2, fields.size());
        // the combo names its hint while nothing is chosen, the picker its hint
        assertEquals("Select", fields.get(0).getText().toString());
        assertEquals("Birthday", fields.get(1).getText().toString());
        assertEquals(1, AppHost.views(root, ViewMap.class).size());

        FieldCheckBox field = (FieldCheckBox) FieldManager.getInstance().getField(FieldName.CHECKBOX_1);
        assertFalse(field.isChecked());
        tapRect(root, checkBox.getRect());
        assertTrue(field.isChecked());
        tapRect(root, checkBox.getRect());
        assertFalse(field.isChecked());

        // a tap on the combo opens its choice dialog; a tap on the middle of a row there chooses its item
        int[] at = new int[2];
        fields.get(0).getLocationOnScreen(at);
        mHost.tap(at[0] + 10, at[1] + 10);
        ListView list = AppHost.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        String chosen = list.getAdapter().getItem(0).toString();
        list.getLocationOnScreen(at);
        mHost.tap(at[0] + list.getWidth() / 2f, at[1] + list.getChildAt(0).getHeight() / 2f);
        assertEquals(chosen, fields.get(0).getText().toString());
    }

    @Test
    public void anAutoPlayArticlePlaysWhenItsPageShowsAndTheNowPlayingIndicatorDrawsThen() throws Exception {
        View root = start();
        mHost.command("cmd://openpage:2");
        // the player prepares and starts on the main looper after the page shows
        mHost.settle();
        assertTrue(MediaManager.getInstance().isPlaying("song"));
        ViewNowPlaying indicator = AppHost.views(root, ViewNowPlaying.class).get(0);
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // the middle bar is the full height, in the title style's color
        assertEquals(0xFF202020, bitmap.getPixel(indicator.getWidth() / 2, indicator.getHeight() - 2));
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
}
