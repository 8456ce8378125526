package com.cybetec.model.data;

/**
 * The build state of an article; all of it is in BasePanelBuild.
 */
public class ArticleBuild extends BasePanelBuild {
    ArticleBuild(ArticleModel m) {
        super(m);
    }

    ArticleBuild(ArticleBuild src) {
        super(src);
    }
}
