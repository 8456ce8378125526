package com.cybetec.model.data;

import java.util.List;

/**
 * The records of one collection in their order, and the walks from one record to its siblings.
 */
abstract class DataCollection {

    final Template model;

    DataCollection(Template model) {
        this.model = model;
    }

    abstract List<Data> getReadyData();

    abstract int getArticlesCount();

    abstract String findPrevArticle(String dataId, boolean cyclic);

    abstract String findNextArticle(String dataId, boolean cyclic);

    abstract String findPrevReadyArticle(String dataId, boolean cyclic);

    abstract String findNextReadyArticle(String dataId, boolean cyclic);
}
