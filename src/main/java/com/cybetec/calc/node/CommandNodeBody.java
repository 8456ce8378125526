/*
 * Carries a command together with the link, id, page number and template it acts on, for use by
 * touch nodes. One constructor reads these values from an article and also keeps its rect, depth
 * and scroll page node. The other takes them directly and leaves the article, rect, depth and page
 * node at their defaults.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Template;

/*
 * Command for touch node
 */
class CommandNodeBody {

    Article article;
    Command command;
    Rect rect = new Rect();
    int deep = 0;
    int pageNumber;
    int link;
    String id;
    Template model;
    /**
     * Starts at 1, and neither constructor changes it.
     */
    int event = 1;
    TouchNodeScrollPage pageNode;

    public CommandNodeBody(Article article, Command command, Rect rect, int deep, TouchNodeScrollPage pageNode) {
        this.article = article;
        this.rect = rect;
        this.deep = deep;
        this.link = article.link;
        this.command = command;
        this.pageNumber = article.m.pageNumber;
        this.model = article.page.model;
        this.id = article.id;
        this.pageNode = pageNode;
    }

    /**
     * Here article and pageNode stay null, rect stays an empty Rect and deep stays 0.
     */
    public CommandNodeBody(Command command, int link, String id, int pageNumber, Template model) {
        this.link = link;
        this.command = command;
        this.pageNumber = pageNumber;
        this.model = model;
        this.id = id;
    }
}
