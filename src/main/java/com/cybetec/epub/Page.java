package com.cybetec.epub;

/**
 * One screen page of a book file: its number in the whole book (1-based) and its index in the file.
 */
class Page {
    final PageFile file;
    final int indexInFile;
    int bookNumber;

    Page(PageFile file, int indexInFile, int bookNumber) {
        this.file = file;
        this.indexInFile = indexInFile;
        this.bookNumber = bookNumber;
    }

    void reset() {
        bookNumber = 0;
    }
}
