/*
 * Posts a comment through CommentsManager against a content server started on the app's content,
 * then reads the count and the list back. Each read follows one pattern: a first call to the
 * getter, then fetch() with the matching method code, then the same getter again, whose first
 * entry is checked.
 */
package com.cybetec.services.data.comment;

import static org.junit.Assert.assertEquals;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.services.ServerTests;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.start.AppHost;
import com.cybetec.util.TaskRunMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsManagerTest {

    private ContentServer mServer;

    @After
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Fetches comment data for article in the background and blocks until the listener has a
     * result; that result is not checked, only what the manager returns afterwards.
     */
    private static void fetch(int method) throws Exception {
        final AtomicReference<FetchResult> result = new AtomicReference<>();
        ExternalManagers.fetchData(new FetchRequest(ExternalManagers.COMMENTS, method, TaskRunMode.BG, "article"),
                new FetchListener() {
                    @Override
                    public void onFetchFinished(FetchResult fetched) {
                        result.set(fetched);
                    }
                });
        ServerTests.await(result);
    }

    @Test
    public void postedCommentIsCountedAndListed() throws Exception {
        mServer = ServerTests.start(AppHost.CONTENT);
        ServerTests.awaitTemplate();
        CommentsManager comments = ExternalManagers.get(ExternalManagers.COMMENTS);
        final FieldManager fields = FieldManager.getInstance();

        fields.getCommonField(FieldName.NOTES).setValue("A fine issue");
        // The comment text is taken from the notes field set just above.
        comments.createComment("article", "article-base", "load", "main");
        // The notes field is cleared once the portal has taken the comment.
        ServerTests.await(() -> fields.getCommonField(FieldName.NOTES).getString() == null ? true : null);

        // The value returned by this first call is ignored; the count is read again after the
        // fetch.
        comments.getCommentsCount("article", "article-base");
        fetch(CommentsManager.FETCH_COMMENTS_COUNT);
        // After a single post, tag 3 of the first count entry reads 1.
        assertEquals("1", comments.getCommentsCount("article", "article-base").get(0).getTagValue(3));

        comments.getComments("article", "article-base", "load");
        fetch(CommentsManager.FETCH_COMMENTS);
        // Tag 12 of the first comment holds the posted text.
        assertEquals("A fine issue", comments.getComments("article", "article-base", "load").get(0).getTagValue(12));
    }
}
