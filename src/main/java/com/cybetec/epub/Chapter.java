package com.cybetec.epub;

/**
 * A table-of-contents entry: its title, the book file it points into and the anchor inside that
 * file (null for the file's start). bookNumber is its first page once the file is paginated.
 */
class Chapter {
    final String title;
    final PageFile file;
    final String anchor;
    int bookNumber;

    Chapter(String title, PageFile file, String anchor) {
        this.title = title;
        this.file = file;
        this.anchor = anchor;
    }

    /**
     * Forgets the page number, which a new pagination sets again.
     */
    void reset() {
        bookNumber = 0;
    }
}
