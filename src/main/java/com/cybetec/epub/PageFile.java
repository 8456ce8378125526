/*
 * Tracks the state of one file of an EPUB book: its chapters and their anchors, its pages, and the
 * web view currently showing it. onReady attaches a view and fetches the file's full content once.
 * reset detaches the view and clears counters and pages, but keeps the chapters list and the
 * cached content.
 */
package com.cybetec.epub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PageFile {
    int index;
    int bookNumber;
    int count;
    File file;
    String content;
    EpubWebView view;
    List<Chapter> chapters = new ArrayList<>();
    List<String> anchors = new ArrayList<>();
    List<Page> pages = new ArrayList<>();
    boolean needPaginate;


    PageFile(int index, File file) {
        this.index = index;
        this.file = file;
    }

    void addChapter(Chapter chapter) {
        chapters.add(chapter);
        // Only chapters that have an anchor add to anchors, so anchors can be shorter than
        // chapters.
        if(chapter.anchor != null) anchors.add(chapter.anchor);
    }

    void reset() {
        if(view != null) view.closeActionMode();
        view = null;
        count = 0;
        bookNumber = 0;

        for(Chapter c : chapters) {
            c.reset();
        }

        for(Page p : pages) {
            p.reset();
        }
        pages.clear();
    }

    void onReady(EpubWebView view) {
        this. view = view;
        // The content is fetched only while none is cached. It arrives through the callback, so
        // content can still be null right after onReady returns.
        if(content == null) {
            view.getFullContent(new EpubWebView.FullContentCallback() {
                @Override
                public void onFullContent(String content) {
                    PageFile.this.content = content;
                }
            });
        }
    }

    boolean isReady() {
        return view != null;
    }
}
