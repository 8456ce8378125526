package com.cybetec.media1;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Template;
import com.cybetec.module.templateui.TemplateUIModule;
import com.cybetec.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String TEMPLATE = "<Template ID='t1' Width='320' Height='480' Group='1'>"
            + "<_s1 _A='one' _5='http://media.test/one.mp3' _C='Songs~0'/>"
            + "<_s2 _A='two' _5='http://media.test/two.mp3' _C='Songs~1'/>"
            + "<_s3 _A='three' _5='http://media.test/three.mp3' _C='Songs~2'/>"
            + "<Pages/></Template>";

    /** Puts the parsed template where a template load leaves it in NewManager. */
    private static void loadTemplate(Activity activity) throws Exception {
        Template template = AppHost.template(TEMPLATE);
        Field model = NewManager.class.getDeclaredField("mTemplateModel");
        model.setAccessible(true);
        model.set(NewManager.getInstance(), template);
        for (String name : new String[] {"one", "two", "three"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("http://media.test/" + name + ".mp3")),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void nextAndPreviousWalkTheCollectionAndReportEachChange() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The template's portal decides which values may be read.
        new TemplateUIModule(activity, TemplateUrl.createDefault());
        loadTemplate(activity);
        MediaManager manager = MediaManager.getInstance();
        manager.init(activity);
        final List<String> changes = new ArrayList<String>();
        manager.addMediaListener(new MediaListener() {
            @Override public void onPlayItemChanged() { changes.add(MediaManager.getInstance().getPlayItemId()); }
            @Override public void updatePlayPauseButton() {}
            @Override public void addMediaAdContainer(View v) {}
            @Override public void removeMediaAdContainer(View v) {}
            @Override public void onMediaPlayCompletion() {}
            @Override public void onMediaDownloadsChanged() {}
            @Override public void openSiblingMediaPage(boolean next) {}
        });
        final int[] restarts = new int[1];
        manager.addPlayListener(new PlayListener() {
            @Override public void onProgressChanged(float progress, int duration) {}
            @Override public void onSecondaryProgressChanged(float progress) {}
            @Override public void lockSlider() {}
            @Override public void unlockSlider() { restarts[0]++; }
        });

        TouchNodeMediaPlay play = new TouchNodeMediaPlay(new Rect(), 0, 0);
        play.articleId = "s1";
        play.tagId = 5;
        assertNull(manager.playMedia(play, "Songs"));
        assertTrue(manager.isPlaying("s1"));

        assertTrue(manager.playNextMedia(true));
        assertTrue(manager.isPlaying("s2"));
        assertTrue(manager.playNextMedia(true));
        manager.playPrevMedia(true);
        assertTrue(manager.isPlaying("s2"));
        assertEquals("[s1, s2, s3, s2]", changes.toString());
        // Each new item starts its progress again.
        assertEquals(4, restarts[0]);

        manager.stopMedia();
        assertNull(manager.getPlayItemId());
        assertFalse(manager.playNextMedia(true));
        assertEquals(5, changes.size());
    }
}
